/*
 * Models an idea as a Parse object whose getters and setters each map to one named Parse field,
 * with the Parse object id used as the idea id. spaceHolder builds a filler Idea named "loading"
 * whose thumb and source lists hold only SPACEHOLDER_ID. toBundle copies each field into a Bundle
 * under the same key names. loadFromBundle writes back each string or list found there, and always
 * writes the two int fields.
 */
package com.ixnera.android.app.domain;

import android.os.Bundle;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Idea")
public class Idea extends ParseObject {
    //parse class name
    public static final String Idea = "Idea";

    //Parse field name
    public static final String IdeaIdParse = "ideaIdParse";
    public static final String IdeaName = "ideaName";
    public static final String IdeaDes = "ideaDes";
    public static final String AuthorName = "authorName";
    public static final String AuthorIdParse = "authorIdParse";
    public static final String ThumbUrlArray = "thumbUrlArray";
    public static final String SourceUrlArray = "sourceUrlArray";
    public static final String Category = "category";
    public static final String PriceMarkup = "priceMarkup";
    public static final String LikeCount = "likeCount";
    public static final String LikeRelation = "likeRelation";
    public static final String RelatedIdeaIdArray = "relatedIdeaIdArray";
    public static final String ShareLink = "shareLink";
    /**
     * spaceHolder places this as the only entry of both URL lists.
     */
    public static final String SPACEHOLDER_ID = "idea.spaceholder";

    public static Idea spaceHolder() {
        ArrayList<String> loadingImageList = new ArrayList<String>();
        // The thumb and source fields below are given this same list instance.
        loadingImageList.add(SPACEHOLDER_ID);

        Idea idea = new Idea();
        // This sets the object id to an empty string rather than leaving it null.
        idea.setIdeaIdParse("");
        idea.setIdeaName("loading");
        idea.setIdeaDes("");
        idea.setAuthorName("");
        idea.setAuthorIdParse("");
        idea.setThumbUrlArray(loadingImageList);
        idea.setSourceUrlArray(loadingImageList);
        idea.setCategory("All");
        idea.setLikeCount(1);
        idea.setPriceMarkup(0);
        idea.setRelatedIdeaIdArray(new ArrayList<String>());
        idea.setShareLink("");
        return idea;
    }

    // default constructor
    public Idea() {
        super();
    }

    public String getIdeaIdParse() {
        // No ideaIdParse field is stored, so the IdeaIdParse key is used only in the Bundle.
        return getObjectId();
    }

    public void setIdeaIdParse(String ideaIdParse) {
        setObjectId(ideaIdParse);
    }

    public String getIdeaName() {
        return getString(IdeaName);
    }

    public void setIdeaName(String ideaName) {
        put(IdeaName, ideaName);
    }

    public String getIdeaDes() {
        return getString(IdeaDes);
    }

    public void setIdeaDes(String ideaDes) {
        put(IdeaDes, ideaDes);
    }

    public String getAuthorName() {
        return getString(AuthorName);
    }

    public void setAuthorName(String authorName) {
        put(AuthorName, authorName);
    }

    public String getAuthorIdParse() {
        return getString(AuthorIdParse);
    }

    public void setAuthorIdParse(String authorIdParse) {
        put(AuthorIdParse, authorIdParse);
    }

    public List<String> getThumbUrlArray() {
        return getList(ThumbUrlArray);
    }

    public void setThumbUrlArray(List<String> thumbUrlArray) {
        put(ThumbUrlArray, thumbUrlArray);
    }

    public List<String> getSourceUrlArray() {
        return getList(SourceUrlArray);
    }

    public void setSourceUrlArray(List<String> sourceUrlArray) {
        put(SourceUrlArray, sourceUrlArray);
    }

    public String getCategory() {
        return getString(Category);
    }

    public void setCategory(String category) {
        put(Category, category);
    }

    public int getPriceMarkup() {
        return getInt(PriceMarkup);
    }

    public void setPriceMarkup(int priceMarkup) {
        put(PriceMarkup, priceMarkup);
    }

    public int getLikeCount() {
        return getInt(LikeCount);
    }

    public void setLikeCount(int likeCount) {
        put(LikeCount, likeCount);
    }

    public List<String> getRelatedIdeaIdArray() {
        return getList(RelatedIdeaIdArray);
    }

    public void setRelatedIdeaIdArray(List<String> relatedIdeaIdArray) {
        put(RelatedIdeaIdArray, relatedIdeaIdArray);
    }

    public String getShareLink() {
        return getString(ShareLink);
    }

    public void setShareLink(String link) {
        put(ShareLink, link);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();

        // Bundle accepts null values, so unset fields go in as null, and loadFromBundle skips
        // them.
        b.putString(IdeaIdParse, getIdeaIdParse());
        b.putString(IdeaName, getIdeaName());
        b.putString(IdeaDes, getIdeaDes());
        b.putString(AuthorName, getAuthorName());
        b.putString(AuthorIdParse, getAuthorIdParse());
        // Bundle.putStringArrayList takes an ArrayList while getList is declared to return a List,
        // hence the conversion through toArrayList.
        b.putStringArrayList(ThumbUrlArray, toArrayList(getThumbUrlArray()));
        b.putStringArrayList(SourceUrlArray, toArrayList(getSourceUrlArray()));
        b.putString(Category, getCategory());
        b.putInt(PriceMarkup, getPriceMarkup());
        b.putInt(LikeCount, getLikeCount());
        b.putStringArrayList(RelatedIdeaIdArray, toArrayList(getRelatedIdeaIdArray()));
        b.putString(ShareLink, getShareLink());

        return b;
    }

    public boolean loadFromBundle(Bundle b) {

        // setObjectId gives this Idea the id carried in the Bundle, even if it had another one.
        if (b.getString(IdeaIdParse) != null)
            setIdeaIdParse(b.getString(IdeaIdParse));
        // put rejects null, so a field the Idea never had stays unset here as well.
        if (b.getString(IdeaName) != null)
            setIdeaName(b.getString(IdeaName));
        if (b.getString(IdeaDes) != null)
            setIdeaDes(b.getString(IdeaDes));
        if (b.getString(AuthorName) != null)
            setAuthorName(b.getString(AuthorName));
        if (b.getString(AuthorIdParse) != null)
            setAuthorIdParse(b.getString(AuthorIdParse));
        if (b.getStringArrayList(ThumbUrlArray) != null)
            setThumbUrlArray(b.getStringArrayList(ThumbUrlArray));
        if (b.getStringArrayList(SourceUrlArray) != null)
            setSourceUrlArray(b.getStringArrayList(SourceUrlArray));
        if (b.getString(Category) != null)
            setCategory(b.getString(Category));
        // getInt gives 0 for a missing key, so these two fields are always overwritten. For
        // example, a Bundle without LikeCount sets the like count to 0.
        setLikeCount(b.getInt(LikeCount));
        setPriceMarkup(b.getInt(PriceMarkup));
        if (b.getStringArrayList(RelatedIdeaIdArray) != null)
            setRelatedIdeaIdArray(b.getStringArrayList(RelatedIdeaIdArray));
        if (b.getString(ShareLink) != null)
            setShareLink(b.getString(ShareLink));

        return false;
    }

    /**
     * A Parse list field that was never set gives null, which stays null in the Bundle.
     */
    private ArrayList<String> toArrayList(List<String> lt) {
        if (lt == null)
            return null;
        // A new ArrayList is built and filled from the given list, so any List type can be stored
        // in the Bundle.
        ArrayList<String> r = new ArrayList<String>();
        r.addAll(lt);
        return r;
    }
}
