/*
 * Builds rows for search results with a username and fire count. Rows with a user id open that
 * profile through a static uid on LiveAccount. Rows with an empty id get no click handler and have
 * their live icon hidden. A new row view is inflated for every position.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvodor.livemoney.LiveAccount;
import com.syvodor.livemoney.R;

import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<SearchResult> {
    public ArrayList<SearchResult> results;
    public Context context;

    public SearchAdapter(Context context, ArrayList<SearchResult> res) {
        super(context, R.layout.activity_search, res);
        this.context = context;
        this.results = res;
    }

    @Override
    public int getCount(){
        return results.size();
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        View result;
        LayoutInflater inflater = LayoutInflater.from(context);
        result = inflater.inflate(R.layout.search_item, null, false);

        // An empty userId marks a row that cannot be opened. userId must not be null, or equals
        // would throw.
        if (!results.get(position).userId.equals(""))
        {
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveAccount.profileUid = results.get(position).userId;
                    Intent intent = new Intent(context, LiveAccount.class);
                    context.startActivity(intent);
                }
            });
        }
        else
        {
            ImageView imageViewLive = result.findViewById(R.id.imageView19);
            imageViewLive.setVisibility(View.INVISIBLE);
        }
       
        final TextView username = result.findViewById(R.id.search_username);
        username.setText(results.get(position).username);

        final TextView fireCount = result.findViewById(R.id.search_fire);
        // fireCount is a String, so setText shows it as text and never reads it as a resource id.
        fireCount.setText(results.get(position).fireCount);

        return result;
    }
}
