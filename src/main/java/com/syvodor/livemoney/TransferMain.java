package com.syvodor.livemoney;

import androidx.appcompat.app.AppCompatActivity;

public class TransferMain extends AppCompatActivity {
}
