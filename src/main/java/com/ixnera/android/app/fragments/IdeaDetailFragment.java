/*
 * Shows one idea passed in through the fragment arguments and lets the user buy, like or share it,
 * or open a related idea. onAttach takes the host activity as the callback, onCreate rebuilds the
 * idea and looks up its category and device, and onCreateView binds the views. onActivityCreated
 * then works out the price and fills the views. onResume starts a background task that loads
 * related ideas from Parse by id and keeps them in a list, so later resumes only redraw them.
 * Liking writes both a Parse user relation and the local database, and buying adds an order item
 * to the local database.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.LoginView;
import com.ixnera.android.app.components.ScaleableImageView;
import com.ixnera.android.app.domain.Category;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.OrderItem;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IdeaDetailFragment extends Fragment{



    /**
     * The host activity must implement this, since onAttach casts it and every later callback call
     * goes through mParentCallback.
     */
    public interface IdeaDetailFragCallback{
        LocalyticsSession getLocalyticsSession();
        void refreshCartCount();
        void afterAddToCart();
        void showIdeaDetails(Idea idea);
    }

    /**
     * Gates the informational and warning logs. Crashlytics logging is not gated by it.
     */
    private static final boolean DEBUGLOG = Setting.ALL_LOG;

    /**
     * Relation key on the ParseUser that holds the ideas this user liked.
     */
    public static final String USER_RELATION_IDEA = "likedideas";

    private static final int REQUEST_CODE_BASE = 60;
    /**
     * Equals 61. onActivityResult matches on it to recognise the login screen started from
     * doClickLike.
     */
    private static final int REQUEST_CODE_LOGIN_FROM_IDEADETAIL = REQUEST_CODE_BASE+1;

    /**
     * Price of one unit in cents. The default is kept only while no idea is present;
     * onActivityCreated replaces it whenever _givenIdea is set.
     */
    private int _ideaPriceInCent = 1000;

    /**
     * Price table read from Setting and handed to Device for the unit price and the standard
     * shipping price.
     */
    private JSONObject productPriceJsonObj;

    /**
     * Stores the idea as a nested bundle under "idea". onCreate reads it back from the arguments,
     * which the framework keeps when it recreates the fragment.
     */
    public static IdeaDetailFragment newInstance(Idea idea)
    {
        IdeaDetailFragment frag = new IdeaDetailFragment();
        Bundle b = new Bundle();
        b.putBundle("idea", idea.toBundle());
        frag.setArguments(b);
        return frag;
    }

    private ImageLoader _imageLoader;
    private MDatabaseHelper _db;

    private Idea _givenIdea;
    private Category _ideaCategory;
    private Device _ideaDevice;

    private ScaleableImageView _imagePreview ;
    private TextView _textName;
    private TextView _textDescription;
    private TextView _textProductionTitle;
    private TextView _textProductionDescription;
    private TextView _textPrice;
    private View _like_btn_group;
    private View _share_btn_group;
    private Button _button_buy;
    private LinearLayout _relatedLinearView;

    /**
     * Filled only by a completed RelatedIdeaLoadTask and kept across pause and resume, so onResume
     * can redraw without querying again.
     */
    private ArrayList<Idea> _relatedIdeasList = new ArrayList<Idea>();
    private RelatedIdeaLoadTask _relatedIdeaLoadTask;

    /**
     * Whether the shown idea counts as liked. doClickLike uses it to choose between removing and
     * adding the relation.
     */
    private boolean _isIdeaLiked = false;


    private IdeaDetailFragCallback mParentCallback;

    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // If the activity does not implement the callback, the cast fails and is only logged,
            // and mParentCallback stays null.
            mParentCallback = (IdeaDetailFragCallback) activity;
        }
        catch(Exception e){
            Log.e("cases","IdeaDetailFragment onAttach",e);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Shows the idea name as the host title, or "Ideas" without an idea. A host that is not a
        // FragmentChangeInterface only produces a log entry.
        try {
            ((FragmentChangeInterface) getActivity()).changeTitle(_givenIdea == null ? "Ideas" : _givenIdea.getIdeaName());//dynamic change
        }
        catch(Exception e){
            Log.e("cases","IdeaDetailFragment onResume",e);
        }


        // The screen view is sent to both analytics services on every resume, not only the first
        // one.
        GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "IdeaDetails").build());
        mParentCallback.getLocalyticsSession().tagScreen("IdeaDetails");

        if(_givenIdea!=null) {
            if (_givenIdea.getRelatedIdeaIdArray() != null) {
                // An empty list means nothing has loaded yet, so a query is started. A task that
                // finishes with no results stores nothing, so such an idea is queried again on
                // each resume.
                if(_relatedIdeasList.isEmpty()){
                    _relatedIdeaLoadTask = new RelatedIdeaLoadTask();
                    _relatedIdeaLoadTask.execute(_givenIdea.getRelatedIdeaIdArray());
                }
                else{
                    addRelatedIdeaToUI();
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _imageLoader = ImageLoader.get(getActivity().getApplicationContext());
        _db = MDatabaseHelper.get(getActivity().getApplicationContext());

        // Read once here. The price in onActivityCreated and the shipping in doAddtoCard both use
        // this table.
        productPriceJsonObj =  Setting.getProductPriceJsonObject(getActivity());

        Bundle b = getArguments();
        if(b!=null&&b.containsKey("idea"))
        {
            _givenIdea = new Idea();
            _givenIdea.loadFromBundle(b.getBundle("idea"));

            // Looks the category up by the idea's category string; a null result is handled in
            // every later use.
            _ideaCategory = Category.getCategory(_givenIdea.getCategory());

            if(_ideaCategory == null) {
                Crashlytics.log(Log.ERROR,"case","IdeaDetailsFrag _ideaCategory not found for idea "+_givenIdea.getIdeaIdParse()+"-"+_givenIdea.getCategory());
            }

            // A category that was not found links no device, so the idea costs its markup alone.
            _ideaDevice = _ideaCategory == null ? null : _ideaCategory.getLinkedDeviceIfAvailable();
        }
        else{
            Crashlytics.log(Log.ERROR,"cases","IdeaDetailFragment null bundle in onCreate");
        }
    }

    public void onPause(){
        super.onPause();
        // With cancel(false) a running query is not interrupted. The loop in doInBackground stops
        // before the next id, and AsyncTask then skips onPostExecute, so the stored list stays
        // unchanged.
        if(_relatedIdeaLoadTask!=null) {
            _relatedIdeaLoadTask.cancel(false);
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Only inflates and binds the views. They are filled in onActivityCreated, after onCreate has
     * set the idea, category and device.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.idea_detail_frag, container, false);
        _like_btn_group = v.findViewById(R.id.idea_detail_view_like_btn_group);
        _share_btn_group = v.findViewById(R.id.idea_detail_view_share_btn_group);
        _button_buy = (Button) v.findViewById(R.id.idea_detail_buy_btn);
        _imagePreview = (ScaleableImageView) v.findViewById(R.id.idea_detail_view_image);
        _textName = (TextView) v.findViewById(R.id.idea_detail_view_name_text);
        _textDescription = (TextView) v.findViewById(R.id.idea_detail_view_description_text);
        _textProductionDescription = (TextView) v.findViewById(R.id.idea_detail_view_product_des_text);
        _textProductionTitle = (TextView) v.findViewById(R.id.idea_detail_view_product_title_text);
        _textPrice = (TextView) v.findViewById(R.id.idea_detail_view_price_text);
        _relatedLinearView = (LinearLayout) v.findViewById(R.id.idea_detail_view_related_linearview);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        _button_buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddtoCard();
            }
        });
        _like_btn_group.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker().send(MapBuilder.createEvent("ui_action", "button_press", "IdeaLike", null).build());
                mParentCallback.getLocalyticsSession().tagEvent("IdeaLike");
                doClickLike();
            }
        });
        _share_btn_group.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker().send(MapBuilder.createEvent("ui_action", "button_press", "IdeaShare", null).build());
                mParentCallback.getLocalyticsSession().tagEvent("IdeaShare");
                doClickShare();
            }
        });

        if(_givenIdea!=null) {

            // Without a device the base price is zero, so only the markup is charged.
            int devicePriceInCent = (_ideaDevice == null ? 0 : _ideaDevice.getPrice(productPriceJsonObj));

            // The markup is multiplied by 100, so it counts in whole currency units. For example,
            // a device price of 2500 cents plus a markup of 5 gives 2500 + 500 = 3000 cents.
            _ideaPriceInCent = devicePriceInCent + 100 * _givenIdea.getPriceMarkup();
            // Only the first source URL is shown, so the list must not be empty.
            _imageLoader.displayImageFromUrlLater(_givenIdea.getSourceUrlArray().get(0), getActivity(), _imagePreview, 600);
            _textName.setText(_givenIdea.getIdeaName());
            _textDescription.setText(Html.fromHtml(getIdeaDetailsStringInHtml()));
            _textPrice.setText(StringUtils.centIntegerToDollorString(_ideaPriceInCent, false));
            _textProductionDescription.setText(Html.fromHtml(getIdeaProductStringInHtml()));
            // If the category was not found, the raw category string is used as the title.
            _textProductionTitle.setText(_ideaCategory == null ? _givenIdea.getCategory() : _ideaCategory.prettyName);


            // The liked state comes from the local database and only for a logged-in user.
            // Otherwise the button keeps its layout default.
            if (Setting.isUserLogin(getActivity().getApplicationContext()) && _db.isIdeaLiked(_givenIdea.getIdeaIdParse())) {
                updateLikeStatus(true);
            }

        }
        else{
            Crashlytics.log(Log.ERROR,"cases","IdeaDetailFragment onActivityCreated _givenIdea is null");
        }
    }

    /**
     * When login succeeds, the like tap that started it is repeated, so the user does not have to
     * tap again. A cancelled login changes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
    {
        if(requestCode == REQUEST_CODE_LOGIN_FROM_IDEADETAIL)
        {

            if(resultCode == Activity.RESULT_OK)
            {
                doClickLike();
            }
            else//cancelled
            {
                if(DEBUGLOG) Log.i("case","IdeaDetailFragment onActivityResult login canceled");
            }
        }
    }

    /**
     * Adds one unit at the computed price with standard shipping. The cart count is refreshed
     * before the host's afterAddToCart runs, and with no idea nothing happens.
     */
    private void doAddtoCard() {
           if(_givenIdea != null) {
               OrderItem oi = new OrderItem(_givenIdea,
                       1,
                       _ideaPriceInCent,
                       "Standard Shipping",
                       // like the price, a missing device counts as zero shipping
                       _ideaDevice == null ? 0 : _ideaDevice.getStandardShipPrice(productPriceJsonObj),
                       _ideaDevice == null ? 0 : _ideaDevice.getExpressShipPrice());
               _db.addOrderItem(oi);
               mParentCallback.refreshCartCount();
               mParentCallback.afterAddToCart();
           }
    }

    /**
     * Sends plain text through a chooser. The subject is "category-name", and the body adds the
     * share link after a "\n\r" break.
     */
    private void doClickShare() {
        if(_givenIdea != null) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    _givenIdea.getCategory() + "-" +_givenIdea.getIdeaName());
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, _givenIdea.getCategory() + "-" +_givenIdea.getIdeaName() + "\n\r" + _givenIdea.getShareLink());
            startActivity(Intent.createChooser(shareIntent, "Share to"));
        }
    }

    /**
     * Toggles the like for a logged-in user. Otherwise it opens the login screen, and
     * onActivityResult calls this method again after a successful login.
     */
    private void doClickLike(){
        if(Setting.isUserLogin(getActivity().getApplicationContext())){
            ParseUser user = ParseUser.getCurrentUser();
            ParseRelation<Idea> likedIdeasRelation = user.getRelation(USER_RELATION_IDEA);

            if(_isIdeaLiked) {
                // The Parse relation and the local database are changed together, so the local
                // liked state used by onActivityCreated follows the change.
                likedIdeasRelation.remove(_givenIdea);
                _db.removeIdeaLiked(_givenIdea.getIdeaIdParse());
            }
            else {
                likedIdeasRelation.add(_givenIdea);
                _db.addIdeaLiked(_givenIdea.getIdeaIdParse());
            }

            //TODO reverse this if the request is not accepted?
            user.saveInBackground();

            // The button flips right away from the old value, without waiting for saveInBackground
            // to report. updateLikeStatus then stores the new value.
            updateLikeStatus(!_isIdeaLiked);

        }
        else{
            // The result comes back through onActivityResult with
            // REQUEST_CODE_LOGIN_FROM_IDEADETAIL.
            Intent loginIntent = new Intent(getActivity(),LoginView.class);
            startActivityForResult(loginIntent,REQUEST_CODE_LOGIN_FROM_IDEADETAIL);

        }

    }

    /**
     * The field is set before the views are looked up, so the state changes even when the icon or
     * text view is missing and only an error is logged.
     */
    private void updateLikeStatus(boolean isIdeaLiked){
        _isIdeaLiked = isIdeaLiked;
        ImageView likeImageView = ((ImageView)_like_btn_group.findViewById(R.id.like_btn_group_like_image));
        if(likeImageView==null){
            Crashlytics.log(Log.ERROR,"cases","likeImageView not found in IdeaDetailsView");
        }
        else{
            TextView likeTextView = ((TextView)_like_btn_group.findViewById(R.id.like_btn_group_like_text));
            if(likeTextView==null){
                Crashlytics.log(Log.ERROR,"cases","likeTextView not found in IdeaDetailsView");
            }
            else{
                if (isIdeaLiked){
                    likeImageView.setImageResource(R.drawable.ic_liked);
                    likeTextView.setText("Liked");
                }
                else{
                    likeImageView.setImageResource(R.drawable.ic_like);
                    likeTextView.setText("Like");
                }
            }
        }

    }

    /**
     * The author line and the description are joined with a <br> and rendered through
     * Html.fromHtml. Any markup in the description is therefore interpreted.
     */
    private String getIdeaDetailsStringInHtml() {
        String s = "Created By: "+_givenIdea.getAuthorName();

        return s + "<br>" + _givenIdea.getIdeaDes();
    }

    private String getIdeaProductStringInHtml() {
        // Concatenating with an empty string turns a null description into the text "null" instead
        // of throwing. A category that was not found has no description.
        return _ideaCategory == null ? "" : "" + _ideaCategory.descriptionHtml;
    }

    /**
     * Clears the container first, so each redraw from onResume or onPostExecute shows every
     * related idea once, in list order.
     */
    private void addRelatedIdeaToUI(){
        _relatedLinearView.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        for(final Idea i : _relatedIdeasList){
            View relatedIdeaView = inflater.inflate(R.layout.idea_detail_frag_related_item, _relatedLinearView, false);
            ScaleableImageView ideaImage = (ScaleableImageView) relatedIdeaView.findViewById(R.id.idea_detail_frag_related_item_image);
            // Each row shows the first thumbnail URL, so every related idea needs at least one.
            _imageLoader.displayImageFromUrlLater(i.getThumbUrlArray().get(0), getActivity(),ideaImage , 300);
            TextView ideaText = (TextView) relatedIdeaView.findViewById(R.id.idea_detail_frag_related_item_text);

            ideaText.setText(i.getIdeaName());

            relatedIdeaView.setOnClickListener(new OnClickListener() {

                // Holds the row's own idea, so each click opens the idea it was built for.
                final Idea finalIdea = i;

                @Override
                public void onClick(View v) {
                    onRelatedIdeaClick(finalIdea);
                }
            });

            _relatedLinearView.addView(relatedIdeaView);

        }

    }

    /**
     * Navigation is left to the host, which receives the chosen related idea.
     */
    private void onRelatedIdeaClick(Idea i) {
        this.mParentCallback.showIdeaDetails(i);
    }


    /**
     * Takes one list of idea ids and returns the ideas it could fetch. The results reach the UI
     * only through onPostExecute on the main thread.
     */
    private class RelatedIdeaLoadTask extends AsyncTask<List<String>,Void,ArrayList<Idea>>
    {
        protected void onPreExecute()
        {
            if(DEBUGLOG) Log.i("case","IdeaDetailFragment RelatedIdeaLoadTask start");
        }

        protected void onPostExecute(ArrayList<Idea> result)
        {
            if(DEBUGLOG) Log.i("case","IdeaDetailFragment RelatedIdeaLoadTask onPostExecute");
            // A cancelled or empty result is dropped, so an earlier list and its rows are kept.
            if(isCancelled() || result.isEmpty()) return;
              if(DEBUGLOG) Log.i("case","IdeaDetailFragment RelatedIdeaLoadTask onPostExecute "+ result.size() +" results");

              _relatedIdeasList.clear();
              _relatedIdeasList.addAll(result);

              addRelatedIdeaToUI();
        }

        @Override
        protected ArrayList<Idea> doInBackground(List<String>... params) {
            List<String> relatedIdeaList = params[0];
            ArrayList<Idea> result = new ArrayList<Idea>();
            ParseQuery<Idea> ideaQuery;

            // Fetches one id per query, in order. An id whose fetch fails is logged and skipped,
            // so with three ids and one failure the result holds two ideas in their original
            // order.
            for(String ideaid : relatedIdeaList){
                if(isCancelled()) break;
                Idea i;

                ideaQuery =  new ParseQuery<Idea>(Idea.class);
                // With caching on, a cached copy is used if one exists and the network is asked
                // otherwise. With caching off, every fetch goes to the network.
                if (Setting.ENABLE_CACHE){
                    ideaQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                }
                else{
                    ideaQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                }
                // Sets the maximum age of a cached idea, which matters only under the cache-first
                // policy.
                ideaQuery.setMaxCacheAge(Setting.SINGLE_IDEA_OBJECT_CACHE_AGE);

                try {
                    i = ideaQuery.get(ideaid);
                    result.add(i);
                } catch (ParseException e) {
                    Crashlytics.log(Log.WARN, "case", "Exception in IdeaDetailFragment.RelatedIdeaLoadTask "+e.getMessage());
                    if (DEBUGLOG) Log.w("case", e);
                    Crashlytics.logException(e);
                }

            }

            return result;
        }
    }


}
