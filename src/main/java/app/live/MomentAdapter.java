/*
 * RecyclerView adapter over a list of ChallengeItem entries, where the final position is drawn as
 * an end card with its own button instead of item data. Binding fills in names, the title and
 * shortened counts, wires the tap, account and share listeners, and records a thumbnail-based
 * ChallengeItem in one of two static lists chosen by previewMode. Attaching a row hands its media
 * to a CardFlipper that holds two players: the one not on screen loads the row's sound and video
 * and starts, the other pauses, and showingBack flips. Animations loaded by each new view holder
 * are stored in adapter fields and reused on every attach.
 */
package app.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syvodor.livemoney.LiveAccount;
import com.syvodor.livemoney.LiveChallenge;
import com.syvodor.livemoney.PreviewLiveChallenge;
import com.syvodor.livemoney.R;

import java.util.ArrayList;

public class MomentAdapter extends RecyclerView.Adapter
{

    /**
     * The last entry is only ever shown as the end card, so a list of n items shows n - 1 moments.
     */
    public ArrayList<ChallengeItem> moments = new ArrayList<>();
    public Context context;
    public Animation fireAnim, fireLoopAnim;
    public Animation particleAnim, particleAnim2, particleAnim3, particleAnim4;
    public Intent accountIntent;
    /**
     * Adapter position of the row whose media was last loaded. It is -1 until the first attach and
     * is compared on each attach, so reattaching that same row does not reload it.
     */
    public int playingPosition = -1;
    /**
     * Thumbnail size of 65 by 130 dp, turned into pixels for the device density in the
     * constructor.
     */
    public float thumbWidth = 0, thumbHeight = 0;
    public CardFlipper playerHolder;
    /**
     * formatVal picks its suffix from this table by recursion depth: depth 0 gives k, 1 gives M, 2
     * gives B and 3 gives T.
     */
    public static char[] suffixes = new char[]{'k', 'M', 'B', 'T'};
    public int pos = 0;
    public boolean previewMode = false;

    public MomentAdapter(Context context, ArrayList<ChallengeItem> moments, boolean previewMode) {
        this.context = context;
        this.moments = moments;
        this.previewMode = previewMode;
        accountIntent = new Intent(context, LiveAccount.class);
        thumbWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0f,
                context.getResources().getDisplayMetrics());
        thumbHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130.0f,
                context.getResources().getDisplayMetrics());
        fireAnim = AnimationUtils.loadAnimation(context, R.anim.lm_setfire_main);
        // The context is cast to Activity, so the adapter must be built with an Activity context
        // or this throws ClassCastException.
        playerHolder = new CardFlipper((Activity) context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(context)
                .inflate(R.layout.livemoment_item, parent, false);

        TextView info = view.findViewById(R.id.lm_info);
        info.requestFocus();

        return new MomentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MomentViewHolder h = (MomentViewHolder) holder;
        View.OnClickListener defaultListener;

        // The end card is checked before any item data is read. Returning here skips the listeners
        // and the static list entry for the last position.
        if (position == moments.size() - 1) {
            h.endLayout.setVisibility(View.VISIBLE);

            defaultListener = new MomentsEndClickListener(this);
            h.endButton.setOnClickListener(defaultListener);
            return;
        } else {
            h.endLayout.setVisibility(View.GONE);
        }

        ChallengeItem item = moments.get(position);

        h.username.setText(item.streamId);
        h.info.setText(item.title);
        h.fireCount.setText(formatCount(item.fireCount));
        // The view counter shows item.type, run through the same shortening as the fire count.
        h.viewCount.setText(formatCount(item.type));

        // Each bind appends a new entry, so a row bound again after scrolling back adds another
        // one. The thumbnail loses its first AppUrls.mediaPrefixLength characters before it is
        // stored.
        if(!previewMode) {
            LiveChallenge.completedChallenges
                    .add(new ChallengeItem(item.thumbnail.substring(AppUrls.mediaPrefixLength), "", "", "", 1, 0, ""));
        }else{
            PreviewLiveChallenge.pendingItems
                    .add(new ChallengeItem(item.thumbnail.substring(AppUrls.mediaPrefixLength), "", "", "", 1, 0, ""));
        }

        ImageView gotFireImage = h.fireImage;
        // The double-tap listener gets the position, item, fire image and holder so it can act on
        // this row.
        h.viewImage.setOnTouchListener(new DoubleTapFireListener(this, position, item, gotFireImage, h));

        defaultListener = new OpenAccountClickListener(this, item);
        h.username.setOnClickListener(defaultListener);

        defaultListener = new ShareClickListener(this, item);
        h.shareButton.setOnClickListener(defaultListener);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        MomentViewHolder h = (MomentViewHolder) holder;
        // The shared animations are set again on every attach, since a holder may have been built
        // while the fields held other instances.
        h.particle0.setAnimation(particleAnim);
        h.particle1.setAnimation(particleAnim2);
        h.particle2.setAnimation(particleAnim3);
        h.particle3.setAnimation(particleAnim4);
        h.fireButton.startAnimation(fireLoopAnim);

        System.out.println("view: onViewAttachedToWindow");
        // Reattaching the row that is already loaded keeps its playback running instead of loading
        // it again.
        if (playingPosition == h.getAdapterPosition()) {
            return;
        }
        playingPosition = h.getAdapterPosition();
        playerHolder.frontImage = h.viewImage;
        playerHolder.backImage = h.viewBackground;
        // The item's thumbnail is passed to readVideo and its liveTitle becomes soundUrl.
        String videoUrl = moments.get(playingPosition).thumbnail;
        String vTitle = moments.get(playingPosition).liveTitle;

        System.out.println("addVideo " + playerHolder.showingBack);
        // Load the new moment into the hidden player and pause the visible one
        if (playerHolder.showingBack) {
            // The hidden player's old content is released, and the player is reset when stopped,
            // before the new sound address is set. The sound reader then runs on its own thread
            // while readVideo is called on the calling thread.
            playerHolder.backFlip.release();
            if (playerHolder.backFlip.stopped) playerHolder.backFlip.reset();
            playerHolder.backFlip.soundUrl = vTitle;
            new Thread(playerHolder.backFlip.urlSoundReader).start();
            playerHolder.backFlip.readVideo(videoUrl);

            // Both images of the attached row become the player's views before it starts, so its
            // frames go to this row.
            playerHolder.backFlip.primaryView = playerHolder.frontImage;
            playerHolder.backFlip.secondaryView = playerHolder.backImage;
            playerHolder.frontFlip.pausePlayback();
            playerHolder.backFlip.start();
        } else {
            playerHolder.frontFlip.release();
            if (playerHolder.frontFlip.stopped) playerHolder.frontFlip.reset();
            playerHolder.frontFlip.soundUrl = vTitle;
            new Thread(playerHolder.frontFlip.urlSoundReader).start();
            playerHolder.frontFlip.readVideo(videoUrl);

            playerHolder.frontFlip.primaryView = playerHolder.frontImage;
            playerHolder.frontFlip.secondaryView = playerHolder.backImage;
            playerHolder.backFlip.pausePlayback();
            playerHolder.frontFlip.start();
        }
        // Flipping after the load makes the next attach use the other player. Starting from false,
        // the first row loads frontFlip and the second loads backFlip.
        playerHolder.showingBack = !playerHolder.showingBack;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        MomentViewHolder h = (MomentViewHolder) holder;
        ImageView partical = h.fireImage;
        // Hiding the fire image on detach means a recycled view starts with it hidden.
        partical.setVisibility(View.INVISIBLE);

        System.out.println("view: onViewDetachedFromWindow");
        // This only logs: when the detached row is not the loaded one, the loaded position and its
        // thumbnail are printed.
        if (playingPosition != h.getAdapterPosition()) {
            System.out.println("view: ====== " + playingPosition + "  " + moments.get(playingPosition).thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    public class MomentViewHolder extends RecyclerView.ViewHolder {
        public TextView username, info, fireCount, viewCount;
        public ConstraintLayout fireButton, endLayout;
        public ImageView fireImage, viewImage, viewBackground, particle0, particle1, particle2, particle3;
        public Button shareButton, endButton;

        public MomentViewHolder(View itemView) {
            super(itemView);

            username = itemView.findViewById(R.id.lm_username);
            fireButton = itemView.findViewById(R.id.btn_fire);
            // Each new holder loads fresh loop and particle animations into the adapter's fields,
            // so the most recently built holder decides which instances later attaches reuse.
            fireLoopAnim = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.lm_fire_loop);
            fireButton.startAnimation(fireLoopAnim);

            particleAnim = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.lm_fire_particle);
            particleAnim2 = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.lm_fire_particle2);
            particleAnim3 = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.lm_fire_particle3);
            particleAnim4 = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.lm_fire_particle4);
            particle0 = (itemView.findViewById(R.id.partical0_fire));
            particle0.startAnimation(particleAnim);
            particle1 = (itemView.findViewById(R.id.partical1_fire));
            particle1.startAnimation(particleAnim2);
            particle2 = (itemView.findViewById(R.id.partical2_fire));
            particle2.startAnimation(particleAnim3);
            particle3 = (itemView.findViewById(R.id.partical3_fire));
            particle3.startAnimation(particleAnim4);

            info = itemView.findViewById(R.id.lm_info);
            info.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Sets the title as selected on any focus change, whether focus was gained or
                    // lost.
                    MomentViewHolder.this.info.setSelected(true);
                }
            });

            fireImage = itemView.findViewById(R.id.lm_GiveFire_img);
            fireCount = itemView.findViewById(R.id.lm_fire);

            viewCount = itemView.findViewById(R.id.lm_views);
            viewImage = itemView.findViewById(R.id.lm_view);
            viewBackground = itemView.findViewById(R.id.lm_view_BCK);

            endLayout = itemView.findViewById(R.id.lm_end);
            endButton = itemView.findViewById(R.id.lm_endbutton);
            shareButton = itemView.findViewById(R.id.shareMoment);
        }
    }

    /**
     * Counts under 1000 are printed as they are, so 999 stays "999". Larger counts go to formatVal
     * at suffix depth 0.
     */
    public final String formatCount(int val){
        if(val < 1000) {
            return val+"";
        }else{
            return formatVal((double) val, 0);
        }
    }

    // Shortens a count to one decimal with a k/M/B/T suffix
    public static String formatVal(double d, int i) {
        // Truncates to tenths of the unit: 1234 gives 12 hundreds, so d1 = 1.2. At 1000 or more
        // the value recurses with the next suffix, so 1500000 gives 1500.0, then 1.5 at depth 1,
        // which prints "1.5M".
        double d1 = ((long) d / 100) / 10.0;
        boolean isRound = (d1 *10)%10 == 0;
        // A decimal is kept only when d1 is below 10 and not whole. So 1234 gives "1.2k" and 25000
        // gives 25.0 and then "25k". 12345 gives 12.3, which is cut to "12k" because the int cast
        // applies to d1 before the multiply.
        return (d1 < 1000 ?
                (
                        ( d1 > 99.9d || isRound || (!isRound && d1 > 9.99d) ?
                                (int) d1 * 10 / 10 : d1 + "" )
                                + "" + suffixes[i] ) :
                                formatVal(d1, i + 1) );
    }
}
