/*
 * Side-menu list shown by a sliding menu. It has a header with two buttons and rows that each send
 * an action string to the hosting activity through LeftMenuListener. The rows are built in
 * onActivityCreated. A Login or Logout row is added at the end in onResume and again in onOpen,
 * based on the current login state. The adapter reads mMenuList directly and asks the listener
 * which action is showing, so it can highlight that row.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class LeftMenuFragment extends ListFragment implements
		SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener
{
	/**
	 * Turns on the lifecycle logging below. It is taken from the app-wide log setting.
	 */
	private final static boolean DEBUGLOG = Setting.ALL_LOG;
	private ArrayList<LeftMenuItem> mMenuList;
	private LeftMenuAdapter mAdapter;
	private LeftMenuListener mListener;

	/**
	 * The activity receives the action strings below through onLeftMenuClick. The adapter compares
	 * getCurrentViewActionName with each row's action to pick the highlighted row.
	 */
	public interface LeftMenuListener
	{
		public static final String ACTION_HOME = "home";
		public static final String ACTION_CART = "cart";
		public static final String ACTION_COUPON = "coupon";
		public static final String ACTION_ORDER = "order";
		public static final String ACTION_SETTING = "setting";
		public static final String ACTION_LOGIN = "login";
		public static final String ACTION_LOGOUT = "logout";
		public static final String ACTION_CONTACT = "contact";
		public static final String ACTION_ABOUT = "about";
		public static final String ACTION_DESIGN = "design";
		public static final String ACTION_IDEA = "idea";

		public LocalyticsSession getLocalyticsSession();

		public boolean onLeftMenuClick(String menuActionName);

		public String getCurrentViewActionName();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// If the cast fails, the error is logged and mListener stays null. The header buttons
			// check for null before calling it.
			mListener = (LeftMenuListener) activity;
		}
		catch (Exception e)
		{
			Log.e("case", "LeftMenuFragment onAttach", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.leftmenu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.leftmenu_top, null);
		// The header is added before setListAdapter is called, because ListView on older platform
		// versions only accepts header views before an adapter is set.
		getListView().addHeaderView(headerView);
		Button button = (Button) headerView
				.findViewById(R.id.leftmenu_top_design);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onLeftMenuClick(LeftMenuListener.ACTION_DESIGN);
				}
			}
		});

		button = (Button) headerView.findViewById(R.id.leftmenu_top_gallery);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onLeftMenuClick(LeftMenuListener.ACTION_IDEA);
				}
			}
		});

		// Fixed rows in display order. The login-dependent row is left out here and added later in
		// onResume.
		mMenuList = new ArrayList<LeftMenuFragment.LeftMenuItem>();
		mMenuList.add(new LeftMenuItem("Home", R.drawable.ic_sidebar_home,
				true, LeftMenuListener.ACTION_HOME));
		mMenuList.add(new LeftMenuItem("Cart", R.drawable.ic_sidebar_cart,
				true, LeftMenuListener.ACTION_CART));
		mMenuList.add(new LeftMenuItem("Coupons", R.drawable.ic_sidebar_coupon,
				true, LeftMenuListener.ACTION_COUPON));
		mMenuList.add(new LeftMenuItem("Order History",
				R.drawable.ic_sidebar_orderhistory, true,
				LeftMenuListener.ACTION_ORDER));
		mMenuList.add(new LeftMenuItem("Settings", R.drawable.ic_sidebar_setting,
				true, LeftMenuListener.ACTION_SETTING));
		mMenuList.add(new LeftMenuItem("Contact", R.drawable.ic_sidebar_contact,
				true, LeftMenuListener.ACTION_CONTACT));
		mMenuList.add(new LeftMenuItem("About", R.drawable.ic_sidebar_about,
				true, LeftMenuListener.ACTION_ABOUT));

		mAdapter = new LeftMenuAdapter(getActivity());
		setListAdapter(mAdapter);
	}

	@Override
	public void onDetach()
	{
		// Cleared so the fragment does not keep the detached activity.
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (DEBUGLOG)
		{
			Log.i("case", "LeftMenuFragment onResume");
		}
		
		if (mAdapter != null)
		{
			// Both possible rows are removed by matching text, then the one that fits the current
			// login state is added. This leaves exactly one of them, at the end, however often the
			// method runs.
			mMenuList.remove(new LeftMenuItem("Logout",
					R.drawable.ic_sidebar_user, true,
					LeftMenuListener.ACTION_LOGOUT));
			mMenuList.remove(new LeftMenuItem("Login",
					R.drawable.ic_sidebar_user, true,
					LeftMenuListener.ACTION_LOGIN));
			if(Setting.isUserLogin(getActivity())) {
				mMenuList.add(new LeftMenuItem("Logout",
						R.drawable.ic_sidebar_user, true,
						LeftMenuListener.ACTION_LOGOUT));
			} else {
				mMenuList.add(new LeftMenuItem("Login",
						R.drawable.ic_sidebar_user, true,
						LeftMenuListener.ACTION_LOGIN));
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Reads through the list view's own adapter, which wraps the header, so this position
		// counts the header row. Indexing mMenuList with it directly would be off by one.
		String action = ((LeftMenuItem) l.getAdapter().getItem(position)).action;
		mListener.onLeftMenuClick(action);
	}

	private class LeftMenuAdapter extends BaseAdapter
	{
		private Context _context;

		public LeftMenuAdapter(Context context)
		{
			super();
			_context = context;
		}

		@Override
		public int getCount()
		{
			return mMenuList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mMenuList.get(position);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View cell;
			if (convertView != null)
			{
				cell = convertView;
			}
			else
			{
				cell = LayoutInflater.from(_context).inflate(
						R.layout.leftmenu_row, null);
			}

			// The row whose action matches the view that is showing gets the pressed background.
			if (mMenuList.get(position).action.equals(mListener
					.getCurrentViewActionName()))
			{
				cell.setBackgroundResource(R.color.sidebar_pressed_row_background);
			}
			else
			{
				// Resource 0 removes the background, so a recycled row does not keep an old
				// highlight.
				cell.setBackgroundResource(0);
			}

			ImageView icon = (ImageView) cell
					.findViewById(R.id.leftmenu_row_icon);
			icon.setImageResource(((LeftMenuItem) getItem(position)).iconRes);

			TextView text = (TextView) cell
					.findViewById(R.id.leftmenu_row_title);
			text.setText(((LeftMenuItem) getItem(position)).text);

			return cell;
		}
	}

	/**
	 * One menu row: a label, an icon resource, and the action string passed to the listener.
	 */
	private class LeftMenuItem
	{
		public int iconRes;
		public String text;
		public String action;

		public LeftMenuItem(String text, int iconRes, boolean isDivision,
				String action)
		{
			this.text = text;
			this.iconRes = iconRes;
			this.action = action;
		}

		// need override equal()/hashcode() to remove item from arraylist
		@Override
		public int hashCode()
		{
			// Based only on text, which keeps it consistent with equals.
			return ("LeftMenuItem" + text).hashCode();
		}

		@Override
		public boolean equals(Object o)
		{
			// Equality compares only the text, so a newly built "Login" item equals the one in the
			// list and ArrayList.remove can find it whatever its icon or action.
			boolean equal = false;
			if (o != null)
			{
				if (o == this)
				{
					equal = true;
				}
				else if (o.getClass() == this.getClass())
				{
					LeftMenuItem menu = (LeftMenuItem) o;
					equal = text.equals(menu.text);
				}
			}
			return equal;
		}
	}

	@Override
	public void onOpen()
	{
		if (DEBUGLOG)
		{
			Log.i("case", "LeftMenuFragment onOpen");
		}
		
		// Same refresh as in onResume, so a login or logout made while the menu was closed shows
		// the next time it opens.
		if (mAdapter != null)
		{
			mMenuList.remove(new LeftMenuItem("Logout",
					R.drawable.ic_sidebar_user, true,
					LeftMenuListener.ACTION_LOGOUT));
			mMenuList.remove(new LeftMenuItem("Login",
					R.drawable.ic_sidebar_user, true,
					LeftMenuListener.ACTION_LOGIN));
			if(Setting.isUserLogin(getActivity())) {
				mMenuList.add(new LeftMenuItem("Logout",
						R.drawable.ic_sidebar_user, true,
						LeftMenuListener.ACTION_LOGOUT));
			} else {
				mMenuList.add(new LeftMenuItem("Login",
						R.drawable.ic_sidebar_user, true,
						LeftMenuListener.ACTION_LOGIN));
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClose()
	{
		if (DEBUGLOG)
		{
			Log.i("case", "LeftMenuFragment onClose");
		}
	}
}
