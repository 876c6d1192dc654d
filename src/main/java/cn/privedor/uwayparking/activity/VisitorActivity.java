/*
 * Fetches visitor and invitation records with one request and shows each set in a list on its own
 * view-pager page, with a radio group kept in step with the current page. onCreate builds the
 * pager, the radio group and the two list adapters, then starts the request; onResponse clears and
 * refills the shared data lists and notifies both adapters. The two static fragments take those
 * adapters from the hosting activity, so they only work inside VisitorActivity. Each row's phone
 * view carries a number in its tag, which onPhoneCallClickListener dials.
 */
package cn.privedor.uwayparking.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.privedor.uwayparking.R;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   Shows visitors and invitations on two pages of a view pager.
 */
public class VisitorActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener {
    private ViewPager viewPager;
    /**
     * Row maps for the visitor page, backing vistorAdapter; onResponse refills this same list
     * instance rather than replacing it.
     */
    private ArrayList<HashMap<String, Object>> vistorData = new ArrayList<>();
    private SimpleAdapter vistorAdapter;
    private ArrayList<HashMap<String, Object>> invitationData = new ArrayList<>();
    private SimpleAdapter invitationAdapter;
    private RadioGroup menuGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new MyPageAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(this);

        menuGroup = (RadioGroup) findViewById(R.id.menu_group);
        // Checked before the listener is attached, so this first selection does not move the
        // pager.
        menuGroup.check(R.id.visitor);
        menuGroup.setOnCheckedChangeListener(this);

        // Binds name, status, phone and visittime to the row views; getView then replaces the
        // bound status number with a background and label, and tags the phone view with the
        // visitor's mobile number.
        vistorAdapter = new SimpleAdapter(this, vistorData, R.layout.visitor_item, new String[]{"name", "status", "phone", "visittime"}, new int[]{R.id.name, R.id.status, R.id.phone, R.id.visitime}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView status = ((TextView)view.findViewById(R.id.status));
                // Status 0 shows the unvisite background with the be_visiting label; any other
                // value, such as 1, shows visited. onResponse stores status as an Integer, so
                // toString and parseInt turn it back into the same number.
                if(Integer.parseInt(vistorData.get(position).get("status").toString()) == 0) {
                    status.setBackgroundDrawable(getResources().getDrawable(R.drawable.unvisite));
                    status.setText(getString(R.string.be_visiting));
                }else {
                    status.setBackgroundDrawable(getResources().getDrawable(R.drawable.visited));
                    status.setText(getString(R.string.visited));
                }

                View phone = view.findViewById(R.id.phone);
                // onPhoneCallClickListener reads this tag as the number to dial; the concatenation
                // turns the value into a String.
                phone.setTag(""+vistorData.get(position).get("visitormobile"));

                return view;
            }
        };
        invitationAdapter = new SimpleAdapter(this, invitationData, R.layout.invited_item, new String[]{"name", "status", "phone", "visittime"}, new int[]{R.id.name, R.id.status, R.id.phone, R.id.visitime}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView status = ((TextView)view.findViewById(R.id.status));
                // Same status rule as the visitor list, but status 0 uses the be_visited label.
                if(Integer.parseInt(invitationData.get(position).get("status").toString()) == 0) {
                    status.setBackgroundDrawable(getResources().getDrawable(R.drawable.unvisite));
                    status.setText(getString(R.string.be_visited));
                }else {
                    status.setBackgroundDrawable(getResources().getDrawable(R.drawable.visited));
                    status.setText(getString(R.string.visited));
                }

                View phone = view.findViewById(R.id.phone);
                // Tags the owner's mobile number rather than a visitor's, for the same call
                // handler.
                phone.setTag(invitationData.get(position).get("ownermobile"));
                return view;
            }
        };
        // Initial load; the lists stay empty until a successful response fills them.
        getInvites();
    }

    @Override
    public void onRefresh() {
        // Repeats the startup request, so a successful reply replaces both lists at once.
        getInvites();
    }

    private void getInvites() {
        // Both the visitor and invitation lists come from this single URL.
        doJsonObjectRequest(getString(R.string.invites_url));
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        // Lists are changed only on success; any other code keeps the rows already shown.
        if(code == REQUEST_SUCCESS){
            // Cleared in place because each adapter holds these exact list instances.
            vistorData.clear();
            invitationData.clear();
            try {
                // Expects data.vistor and data.invitation arrays; a missing key throws
                // JSONException before any row is added.
                JSONArray visitor = response.getJSONObject("data").getJSONArray("vistor");
                JSONArray invitation = response.getJSONObject("data").getJSONArray("invitation");
                for(int index = 0; index < visitor.length(); index++){
                    JSONObject jsonObject = visitor.getJSONObject(index);
                    HashMap<String,Object> item = new HashMap<>();
                    item.put("name", jsonObject.getString("name"));
                    item.put("status", jsonObject.getInt("status"));
                    item.put("visitormobile", jsonObject.getString("visitormobile"));
                    // Only status 0 rows get the phone icon resource under the phone key; a row
                    // with status 1, for example, gets an empty string instead.
                    if(jsonObject.getInt("status") == 0){
                        item.put("phone", R.drawable.phone_icon);
                    }else{
                        item.put("phone", "");
                    }
                    item.put("visittime", jsonObject.getString("visittime"));
                    vistorData.add(item);
                }
                for(int index = 0; index < invitation.length(); index++){
                    JSONObject jsonObject = invitation.getJSONObject(index);
                    HashMap<String,Object> item = new HashMap<>();
                    item.put("name", jsonObject.getString("name"));
                    item.put("status", jsonObject.getInt("status"));
                    // Stores ownermobile, which the invitation adapter puts into the phone view's
                    // tag.
                    item.put("ownermobile", jsonObject.getString("ownermobile"));
                    if(jsonObject.getInt("status") == 0){
                        item.put("phone", R.drawable.phone_icon);
                    }else{
                        item.put("phone", "");
                    }
                    item.put("visittime", jsonObject.getString("visittime"));
                    invitationData.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapters are notified even after a JSONException, which leaves the rows parsed
            // before it.
            vistorAdapter.notifyDataSetChanged();
            invitationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
    }

    /**
     * Creates both fragments once in the constructor and returns the same instances; page 0 is
     * visitors and page 1 invitations, matching onPageSelected and onCheckedChanged.
     */
    class MyPageAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments = new ArrayList<>();
        public MyPageAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new VisitorFragment());
            fragments.add(new InvitedFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Always 2, the two fragments added in the constructor.
            return fragments.size();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the radio group on the shown page; checking a button fires onCheckedChanged, which
        // finds the pager already on that page and does nothing.
        if(position == 0){
            menuGroup.check(R.id.visitor);
        }else if(position == 1){
            menuGroup.check(R.id.invited);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.visitor){
            // The current-item check stops a swipe-driven change from setting the page again
            // through onPageSelected.
            if(viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            }
        }else if(checkedId == R.id.invited){
            if(viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            }
        }
    }

    @SuppressLint("ValidFragment")
    public static class VisitorFragment extends Fragment implements View.OnClickListener {
        private ListView listView;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout supplies an invite button, the list and an empty view that the list shows
            // while its adapter has no rows.
            View view = inflater.inflate(R.layout.fragment_visitor, container, false);
            view.findViewById(R.id.invite).setOnClickListener(this);
            listView = (ListView) view.findViewById(R.id.list_view);
            listView.setEmptyView(view.findViewById(R.id.empty_view));
            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Depends on the activity's onCreate having already built vistorAdapter; the cast
            // fails if another activity hosts this fragment.
            listView.setAdapter(((VisitorActivity) getActivity()).vistorAdapter);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.invite){
                invite();
            }
        }

        private void invite() {
            // Opens the invitation form as a new activity.
            startActivity( new Intent(getActivity(), CreateInvitationActivity.class));
        }
    }

    @SuppressLint("ValidFragment")
    public static class InvitedFragment extends Fragment {
        private ListView listView;
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_invited, container, false);
            listView = (ListView) view.findViewById(R.id.list_view);
            listView.setEmptyView(view.findViewById(R.id.empty_view));
            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Same pattern as the visitor page, using the activity's invitationAdapter.
            listView.setAdapter(((VisitorActivity) getActivity()).invitationAdapter);
        }
    }

    public void onPhoneCallClickListener(View view){
        // Calls the number that the adapters' getView stored in the view's tag; ACTION_CALL places
        // the call directly instead of opening the dialer.
        Intent i = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+view.getTag().toString()));
        startActivity(i);
    }
}
