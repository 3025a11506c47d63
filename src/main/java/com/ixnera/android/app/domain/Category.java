/*
 * Holds the product category tree in one static map keyed by category name, filled by static
 * initializer blocks that run once, in textual order, when the class is first initialized. Each
 * node refers to its parent and children by name string, not by reference. getParentCategoryList
 * and getChildCategoryList resolve those names through getCategory at call time, so the order of
 * the puts does not matter. The tree is rooted at "All", which has six top-level categories under
 * it. Leaf categories may carry a deviceId, which getLinkedDeviceIfAvailable hands to Device.
 */
package com.ixnera.android.app.domain;

import com.ixnera.android.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Category {
	/**
	 * Plain-text and HTML forms of the same text. The HTML form appends a feature list built from
	 * <br> breaks and character entities, for a view that renders markup. Only the two iPhone 5/5S
	 * leaf categories use this pair.
	 */
	private static final String DES_IPHONE5_SIMPLE = "The durable polymer iPhone 5/5S full wrap case fits tightly to your iPhone and protects your phone from damages and scratches. This is the perfect gift for yourself or a friend.";
	private static final String DES_IPHONE5_HTML = "The durable polymer iPhone 5/5S full wrap case fits tightly to your iPhone and protects your phone from damages and scratches. This is the perfect gift for yourself or a friend."+
			"<br><br>&nbsp;&#8226;Hard shell plastic case with matte or glossy finish"+
			"<br>&nbsp;&#8226;Access to all ports, controls & sensors"+
			"<br>&nbsp;&#8226;Made of durable Polymer material</li>";
	/**
	 * Same pattern as the iPhone 5/5S pair, used only by the two iPhone 4/4S leaf categories.
	 */
	private static final String DES_IPHONE4_SIMPLE = "The durable polymer iPhone 4/4S full wrap case fits tightly to your iPhone and protects your phone from damages and scratches. This is the perfect gift for yourself or a friend.";
	private static final String DES_IPHONE4_HTML = "The durable polymer iPhone 4/4S full wrap case fits tightly to your iPhone and protects your phone from damages and scratches. This is the perfect gift for yourself or a friend."+
			"<br><br>&nbsp;&#8226;Hard shell plastic case with matte or glossy finish"+
			"<br>&nbsp;&#8226;Access to all ports, controls & sensors"+
			"<br>&nbsp;&#8226;Made of durable Polymer material";
	/**
	 * Shared by every category except the four iPhone leaves, which pass their own description
	 * pair instead.
	 */
	private static final String DES_SIMPLE = "";
	private static final String DES_HTML = "";
	/**
	 * The map is keyed by the literal "All" in getRootCategory and in the first static block, not
	 * by this field, so changing this field does not rename the root's key.
	 */
	public static String AllIdeas = "All";

	/**
	 * Key under which the instance is stored in categoryMap. Parent and child links elsewhere name
	 * categories by this string, so it must match the map key exactly, case included.
	 */
	public String name;
	public String prettyName; // eg. All Ideas rather than All
	/**
	 * Every entry built here passes null. The image comes from imageResource, a drawable id, which
	 * is 0 only for the root.
	 */
	public String imageUrl;
	public int imageResource;
	/**
	 * Empty for every non-leaf entry and for the two T-Shirt leaves and Photo Tiles. Most other
	 * leaves use their own name, but the iPhone leaves share one id per model instead.
	 */
	public String deviceId;
	/**
	 * Null only for the root. Both isRootCategory and the parent walk stop on null.
	 */
	public String parentCategoryName;
	/**
	 * Kept in the order given, and that order is the order getChildCategoryList returns. The
	 * constructor stores the caller's list reference as-is. Null and empty both mean leaf.
	 */
	public ArrayList<String> childCategoryNameList;
	public String descriptionSimple;
	public String descriptionHtml;

	/**
	 * Assigns the arguments with no checks and does not register the instance. Only the static
	 * blocks put instances into categoryMap. Note that deviceId comes last here, unlike the field
	 * order.
	 */
	public Category(String name, String prettyName, String imageUrl, int imageResource, String parentCategoryName,
			ArrayList<String> childCategoryNameList,
            String simpleDescription,
            String htmlDescription,
            String deviceId) {
		this.name = name;
		this.prettyName = prettyName;
		this.imageUrl = imageUrl;
        this.imageResource = imageResource;
		this.parentCategoryName = parentCategoryName;
		this.childCategoryNameList = childCategoryNameList;
        this.descriptionSimple = simpleDescription;
        this.descriptionHtml = htmlDescription;
        this.deviceId = deviceId;
	}

    /**
     * Looks the id up on every call; nothing is cached on the category.
     */
    public Device getLinkedDeviceIfAvailable() {
        return Device.getDeviceById(deviceId);
    }

    /**
     * Returns the chain from the root down to this category, both ends included. For example,
     * "iPhone5/5S Glossy Case" gives [All, Case, iPhone Case, iPhone5/5S Glossy Case], and the
     * root alone gives [All].
     */
    public ArrayList<Category> getParentCategoryList() {
		ArrayList<Category> parents = new ArrayList<Category>();
		parents.add(this);
		Category currentCategory = this;
		// Every parent name on the chain must be a map key: an unknown name makes getCategory
		// return null, and the next loop test then throws NullPointerException. A cycle of parent
		// names would loop forever.
		while (currentCategory.parentCategoryName != null) {
			// Inserting at index 0 keeps the list ordered root first, since the walk goes upward.
			parents.add(0, Category.getCategory(currentCategory.parentCategoryName));
			currentCategory = Category.getCategory(currentCategory.parentCategoryName);
		}
		return parents;
	}

	/**
	 * Builds a new list on each call, so callers may change it without touching the tree. A child
	 * name that is not a map key adds a null element rather than being skipped.
	 */
	public ArrayList<Category> getChildCategoryList() {
		ArrayList<Category> children = new ArrayList<Category>();
		if (childCategoryNameList == null) {
			return children;
		} 

		for (String categoryName: childCategoryNameList) {
			children.add(getCategory(categoryName));
		}
		return children;
	}
	
	/**
	 * Among the entries built here, only "All" has a null parent.
	 */
	public boolean isRootCategory() {
		// no parent category
		return parentCategoryName == null;
	} 

	/**
	 * Leaves here are built with an empty list rather than null, so the isEmpty test is the one
	 * that classifies them.
	 */
	public boolean isLeafCategory() {
		// no child.
		return (childCategoryNameList == null || childCategoryNameList.isEmpty());
	} 

	/**
	 * The field must be declared and initialized above the static blocks, because they run in
	 * textual order and put into it. All of those blocks finish during class initialization,
	 * before any getCategory call can return.
	 */
	private static HashMap<String, Category> categoryMap = new HashMap<String, Category>();
	
	/**
	 * Exact, case-sensitive lookup. Returns null for an unknown name.
	 */
	public static Category getCategory(String categoryName) {
		return categoryMap.get(categoryName);
	}
	
	/**
	 * Same as getCategory("All").
	 */
	public static Category getRootCategory() {
		return categoryMap.get("All");
	}
	
	// top level categories
	static {
        // Root entry: no parent, no image resource (0), and no device. Its child list sets the
        // top-level order that getChildCategoryList returns.
        categoryMap.put("All", new Category(
                "All",
                "All Ideas",
                null,
                0,
                null,
                new ArrayList<String>(Arrays.asList("Case", "T-Shirt", "Frame", "Fun", "Puzzle", "Canvas")),
                DES_SIMPLE, DES_HTML, ""));

        // Each top-level entry names "All" as its parent. Every child name it lists is put into
        // the map by a later block, which keeps getChildCategoryList free of null elements.
        categoryMap.put("Case", new Category(
                "Case",
                "Case",
                null,
                R.drawable.ic_category_case_green,
                "All",
                new ArrayList<String>(Arrays.asList("iPhone Case", "Samsung Galaxy Case", "iPad Case", "Laptop Sleeve")),
                DES_SIMPLE, DES_HTML, ""));

        categoryMap.put("T-Shirt", new Category(
                "T-Shirt",
                "T-Shirt",
                null,
                R.drawable.ic_category_tshirt_green,
                "All", new ArrayList<String>(Arrays.asList("American Appeal Male", "American Appeal Women")),
                DES_SIMPLE, DES_HTML, ""));

        categoryMap.put("Frame", new Category(
                "Frame",
                "Frame",
                null, 
                R.drawable.ic_category_frame_green,
                "All", new ArrayList<String>(Arrays.asList("Photo Tiles")),
                DES_SIMPLE, DES_HTML, ""));

        categoryMap.put("Fun", new Category(
                "Fun",
                "Fun",
                null, 
                R.drawable.ic_category_fun_green,
                "All", new ArrayList<String>(Arrays.asList("Playing Cards", "Mouse Pad")),
                DES_SIMPLE, DES_HTML, ""));

        categoryMap.put("Puzzle", new Category(
                "Puzzle",
                "Puzzle",
                null, 
                R.drawable.ic_category_puzzle_green,
                "All", new ArrayList<String>(Arrays.asList("Heart Puzzle", "30 Pieces Puzzle", "110 Pieces Puzzle")),
                DES_SIMPLE, DES_HTML, ""));

        categoryMap.put("Canvas", new Category(
                "Canvas",
                "Canvas",
                null,
                R.drawable.ic_category_canvas_green,
                "All", new ArrayList<String>(Arrays.asList("12 x 12 Canvas", "16 x 16 Canvas", "20 x 16 Canvas", "24 x 20 Canvas", "30 x 24 Canvas")),
                DES_SIMPLE, DES_HTML, ""));
	}

	static {
		// child categories under "Case"
        categoryMap.put("iPhone Case", new Category(
                "iPhone Case",
                "iPhone Case",
                null,
                R.drawable.thumb_category_iphone,
                "Case",
                new ArrayList<String>(Arrays.asList("iPhone5/5S Glossy Case", "iPhone5/5S Matte Case", "iPhone4/4S Glossy Case", "iPhone4/4S Matte Case")),
                DES_SIMPLE, DES_HTML, ""));

        // A non-leaf with a single child. Its only leaf below reuses this same thumbnail drawable.
        categoryMap.put("Samsung Galaxy Case", new Category(
                "Samsung Galaxy Case",
                "Samsung Galaxy Case",
                null,
                R.drawable.thumb_category_galaxy_s3,
                "Case",
                new ArrayList<String>(Arrays.asList("Galaxy S3 Case")),
                DES_SIMPLE, DES_HTML, ""));

        // Leaf pattern: an empty child list and a deviceId equal to the category's own name. The
        // iPad, sleeve, Fun, Puzzle and Canvas leaves below follow the same pattern.
        categoryMap.put("Galaxy S3 Case", new Category(
                "Galaxy S3 Case",
                "Galaxy S3 Case",
                null,
                R.drawable.thumb_category_galaxy_s3,
                "Samsung Galaxy Case",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "Galaxy S3 Case"));

        // Intermediate node under "Case". Its children below point back to it through
        // parentCategoryName "iPad Case".
        categoryMap.put("iPad Case", new Category(
                "iPad Case",
                "iPad Case",
                null,
                R.drawable.thumb_category_ipad234,
                "Case",
                new ArrayList<String>(Arrays.asList("iPad 2/3/4 Case", "iPad Mini Case")),
                DES_SIMPLE, DES_HTML, ""));

        // This leaf reuses its parent's thumbnail drawable.
        categoryMap.put("iPad 2/3/4 Case", new Category(
                "iPad 2/3/4 Case",
                "iPad 2/3/4 Case",
                null,
                R.drawable.thumb_category_ipad234,
                "iPad Case",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "iPad 2/3/4 Case"));

        categoryMap.put("iPad Mini Case", new Category(
                "iPad Mini Case",
                "iPad Mini Case",
                null,
                R.drawable.thumb_category_ipadmini,
                "iPad Case",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "iPad Mini Case"));

        // Three size leaves follow. The first name contains a slash, which is just part of the key
        // string.
        categoryMap.put("Laptop Sleeve", new Category(
                "Laptop Sleeve",
                "Laptop Sleeve",
                null,
                R.drawable.thumb_category_laptopsleeve,
                "Case",
                new ArrayList<String>(Arrays.asList("Laptop/Tablet Sleeve 10in", "Laptop Sleeve 13in", "Laptop Sleeve 15in")),
                DES_SIMPLE, DES_HTML, ""));

        // The slash in this name and its deviceId is plain text. Lookups must use the whole
        // string.
        categoryMap.put("Laptop/Tablet Sleeve 10in", new Category(
                "Laptop/Tablet Sleeve 10in",
                "Laptop/Tablet Sleeve 10in",
                null,
                R.drawable.thumb_category_laptopsleeve_10,
                "Laptop Sleeve",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "Laptop/Tablet Sleeve 10in"));

        categoryMap.put("Laptop Sleeve 13in", new Category(
                "Laptop Sleeve 13in",
                "Laptop Sleeve 13in",
                null,
                R.drawable.thumb_category_laptopsleeve_13,
                "Laptop Sleeve",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "Laptop Sleeve 13in"));

        categoryMap.put("Laptop Sleeve 15in", new Category(
                "Laptop Sleeve 15in",
                "Laptop Sleeve 15in",
                null, 
                R.drawable.thumb_category_laptopsleeve_15,
                "Laptop Sleeve",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "Laptop Sleeve 15in"));

        // child categories under "T-Shirt"
        categoryMap.put("American Appeal Male", new Category(
                "American Appeal Male",
                "American Appeal Male",
                null,
                R.drawable.thumb_category_tshirt_men,
                "T-Shirt", 
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, ""));

        // Like the male T-Shirt leaf and Photo Tiles, this leaf passes an empty deviceId, unlike
        // the device-linked leaves.
        categoryMap.put("American Appeal Women", new Category(
                "American Appeal Women",
                "American Appeal Women",
                null,
                R.drawable.thumb_category_tshirt_women,
                "T-Shirt",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, ""));

        // child categories under "Frame"
        categoryMap.put("Photo Tiles", new Category(   
                "Photo Tiles",
                "Photo Tiles",
                null,
                R.drawable.thumb_category_tiles,
                "Frame",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, ""));

        // child categories under "Fun"
        categoryMap.put("Playing Cards", new Category(
                "Playing Cards",
                "Playing Cards",
                null,
                R.drawable.thumb_category_playingcards,
                "Fun",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "Playing Cards"));

        // Last leaf under "Fun". Its deviceId equals its name.
        categoryMap.put("Mouse Pad", new Category(
                "Mouse Pad",
                "Mouse Pad",
                null,
                R.drawable.thumb_category_mousepad,
                "Fun",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "Mouse Pad"));
	}

	static {
		// child categories under "Puzzle"
        categoryMap.put("Heart Puzzle", new Category(
                "Heart Puzzle",
                "Heart Puzzle",
                null,
                R.drawable.thumb_category_puzzle_heart,
                "Puzzle",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "Heart Puzzle"));

        // Puzzle leaves use their full names, digits included, as both key and deviceId.
        categoryMap.put("30 Pieces Puzzle", new Category(
                "30 Pieces Puzzle",
                "30 Pieces Puzzle",
                null, 
                R.drawable.thumb_category_puzzle_30,
                "Puzzle",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "30 Pieces Puzzle"));

        categoryMap.put("110 Pieces Puzzle", new Category(
                "110 Pieces Puzzle",
                "110 Pieces Puzzle",
                null, 
                R.drawable.thumb_category_puzzle_110,
                "Puzzle",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "110 Pieces Puzzle"));

        // child categories under "Canvas"
        categoryMap.put("12 x 12 Canvas", new Category(
                "12 x 12 Canvas",
                "12 x 12 Canvas",
                null, 
                R.drawable.thumb_category_canvas_12x12,
                "Canvas",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "12 x 12 Canvas"));

        categoryMap.put("16 x 16 Canvas", new Category(
                "16 x 16 Canvas",
                "16 x 16 Canvas",
                null, 
                R.drawable.thumb_category_canvas_16x16,
                "Canvas",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "16 x 16 Canvas"));

        categoryMap.put("20 x 16 Canvas", new Category(
                "20 x 16 Canvas",
                "20 x 16 Canvas",
                null, 
                R.drawable.thumb_category_canvas_20x16,
                "Canvas",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "20 x 16 Canvas"));

        categoryMap.put("24 x 20 Canvas", new Category(
                "24 x 20 Canvas",
                "24 x 20 Canvas",
                null, 
                R.drawable.thumb_category_canvas_24x20,
                "Canvas",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "24 x 20 Canvas"));

        // Last Canvas leaf. Its name matches the final entry of the Canvas child list exactly,
        // which getChildCategoryList relies on.
        categoryMap.put("30 x 24 Canvas", new Category(
                "30 x 24 Canvas",
                "30 x 24 Canvas",
                null, 
                R.drawable.thumb_category_canvas_30x24,
                "Canvas",
                new ArrayList<String>(),
                DES_SIMPLE, DES_HTML, "30 x 24 Canvas"));
	}
	
	static {
		// child categories under "iPhone Case"
        categoryMap.put("iPhone4/4S Matte Case", new Category(
                "iPhone4/4S Matte Case",
                "iPhone4/4S Matte Case",
                null,
                R.drawable.thumb_category_iphone4_matte,
                "iPhone Case",
                new ArrayList<String>(),
                DES_IPHONE4_SIMPLE, DES_IPHONE4_HTML, "iPhone 4/4S Case"));

        // Both iPhone 4/4S finishes share the deviceId "iPhone 4/4S Case", so they link to the
        // same device. They differ only in name and thumbnail.
        categoryMap.put("iPhone4/4S Glossy Case", new Category(
                "iPhone4/4S Glossy Case",
                "iPhone4/4S Glossy Case",
                null,
                R.drawable.thumb_category_iphone4_glossy,
                "iPhone Case",
                new ArrayList<String>(),
                DES_IPHONE4_SIMPLE, DES_IPHONE4_HTML, "iPhone 4/4S Case"));

        // The iPhone 5/5S finishes likewise share one deviceId, and they use the 5/5S description
        // pair.
        categoryMap.put("iPhone5/5S Glossy Case", new Category(
                "iPhone5/5S Glossy Case",
                "iPhone5/5S Glossy Case",
                null,
                R.drawable.thumb_category_iphone5_glossy,
                "iPhone Case",
                new ArrayList<String>(),
                DES_IPHONE5_SIMPLE, DES_IPHONE5_HTML, "iPhone 5/5S Case"));

        categoryMap.put("iPhone5/5S Matte Case", new Category(
                "iPhone5/5S Matte Case",
                "iPhone5/5S Matte Case",
                null, 
                R.drawable.thumb_category_iphone5_matte,
                "iPhone Case",
                new ArrayList<String>(),
                DES_IPHONE5_SIMPLE, DES_IPHONE5_HTML, "iPhone 5/5S Case"));
	}
}
