// Stand-in for MPAndroidChart's Description (not served): the text in a chart's corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    protected String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
