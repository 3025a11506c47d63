/*
 * Stand-in for ViewPagerIndicator's IconPagerAdapter: a pager adapter that also gives an icon
 * for each page (TabIconPageIndicator shows it on the page's tab).
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {
	int getIconResId(int index);
}
