/*
 * Lets the user pick one reseller from the list held by SkyConfigManager, where each entry is a
 * map with name, value and linkingType keys. The chosen position lives in selectedIndex: onCreate
 * seeds it from RegistrationSharedPrefs, row taps in the list adapter change it, and it decides
 * which row is highlighted and whether the Next menu item is enabled. Next writes the selection to
 * RegistrationSharedPrefs, finishes the caller recorded by push and opens the date of birth step.
 * Back writes the same selection and finishes the caller before closing this screen.
 */
package nz.co.solrovik.skyconrad.activities.registration;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.RegistrationSharedPrefs;
import nz.co.solrovik.skyconrad.views.TintedImageView;

public class RegisterSelectResellerActivity extends SkyConradActivity
{

    /**
     * Stores a row's label and tick views in the row's tag, so getView can rebind a recycled row
     * without building new views.
     */
    class ViewHolder
    {
        TextView label;
        ImageView tickIcon;
    }

    /**
     * Kept from onCreateOptionsMenu so a row tap can enable it later.
     */
    private MenuItem nextMenuItem;


    /**
     * CLEAR_TASK with NEW_TASK starts this screen as the root of a fresh task, removing the
     * activities already in it. This variant leaves callerActivity unchanged.
     */
    public static void push(Context context) {
        Intent intent = new Intent(context, RegisterSelectResellerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Set only by push(Context, Activity). onBackPressed and the Next action finish it when set.
     */
    private static Activity callerActivity; // TODO : FIX ME: It causes memory leaks

    /**
     * Same start as push(Context), but it first records the given activity so that back or Next
     * finishes it.
     */
    public static void push(Context context, Activity loginActivity) {
        callerActivity = loginActivity;
        Intent intent = new Intent(context, RegisterSelectResellerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public RegisterSelectResellerActivity()
    {
        super();
    }

    private ArrayList<HashMap<String, String>> resellers;
    /**
     * Position in resellers; -1 means nothing is chosen, though onCreate replaces -1 with 0.
     */
    private int selectedIndex = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_menu, menu);

        // Store next menu item so its state can be changed later
        nextMenuItem = menu.getItem(0);
        // Next is enabled only while an index is chosen; -1 disables it.
        nextMenuItem.setEnabled(selectedIndex != -1);

        // Style action bar
        ActionBar actionBar = getActionBar();
        // getActionBar returns the framework action bar; the styling is skipped when it is null.
        if (actionBar != null)
        {
            actionBar.setIcon(null);
            actionBar.setBackgroundDrawable(TintedImageView.getCurrentTintColorDrawable());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        setActionBarCustomView();
    }

    @Override
    public void onWindowFocusChanged(boolean b)
    {
        // Reapplies the action bar setup on each focus change.
        updateActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_next:
                // Reads the entry at selectedIndex, then stores its index, name, value and linking
                // type. Later steps, and a return to this screen, then see the same reseller.
                HashMap<String, String> selected = resellers.get(selectedIndex);

                RegistrationSharedPrefs.setResellerListIndex(this, selectedIndex);
                RegistrationSharedPrefs.setResellerName(this, selected.get("name"));
                RegistrationSharedPrefs.setResellerValue(this, selected.get("value"));
                RegistrationSharedPrefs.setResellerLinkingType(this, selected.get("linkingType"));
                RegistrationSharedPrefs.setIsConnectDecoder(this, true);

                // Only a value of exactly "SKY" stores true for the smart card number. Any other
                // value stores false, including one that differs only in case, such as "Sky".
                if (selected.get("value").equals("SKY")) {
                    RegistrationSharedPrefs.setUseSmartCardNumber(this, true);

                } else {
                    RegistrationSharedPrefs.setUseSmartCardNumber(this, false);

                }
                // The caller is finished before the date of birth step opens, so it does not
                // remain behind it.
                if (callerActivity != null) callerActivity.finish();
                openDateOfBirth();


                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Unlike Next, back stores the selection without setting the decoder-connect or smart card
        // flags.
        if (callerActivity != null) callerActivity.finish();

        HashMap<String, String> selected = resellers.get(selectedIndex);

        RegistrationSharedPrefs.setResellerListIndex(this, selectedIndex);
        RegistrationSharedPrefs.setResellerName(this, selected.get("name"));
        RegistrationSharedPrefs.setResellerValue(this, selected.get("value"));
        RegistrationSharedPrefs.setResellerLinkingType(this, selected.get("linkingType"));

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_select_reseller);
        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("Register: Select Reseller Screen");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Uses the manager's list directly, so the adapter shows whatever that list holds.
        resellers = SkyConfigManager.getInstance().mResellerDictionaries;
        // Get index from storage
        selectedIndex = RegistrationSharedPrefs.getResellerListIndex(this);
        // A stored -1 becomes 0, so the first reseller starts highlighted; a stored 2 highlights
        // the third row.
        if (selectedIndex == -1)
        {
            selectedIndex = 0;
        }

        BaseAdapter adapter = new BaseAdapter()
        {

            @Override
            public int getCount()
            {
                return resellers.size();
            }

            @Override
            public Object getItem(int position)
            {
                // Entries are read from resellers by position, not through getItem.
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            // Updates the selection, enables Next and tells the list's adapter its data changed.
            // Every visible row is then rebound, so only the new index keeps the highlight.
            private void onItemSelected(int index, View v) {
                selectedIndex = index;
                nextMenuItem.setEnabled(true);
                ListView optionsList = findViewById(R.id.optionsList);
                BaseAdapter adapter = (BaseAdapter)(optionsList.getAdapter());
                adapter.notifyDataSetChanged();
            }

            @Override
            public View getView(final int index, View convertView, ViewGroup parent)
            {
                // On first use a row is built in code: 15dp padding on the sides and 25dp top and
                // bottom, with a 20dp-high tick pinned right and centred vertically.
                if (convertView == null)
                {
                    RelativeLayout l = new RelativeLayout(RegisterSelectResellerActivity.this);
                    TextView label = new TextView(RegisterSelectResellerActivity.this);
                    l.setPadding((int) Utils.getCertainDPI(RegisterSelectResellerActivity.this, 15),
                            (int) Utils.getCertainDPI(RegisterSelectResellerActivity.this, 25),
                            (int) Utils.getCertainDPI(RegisterSelectResellerActivity.this, 15),
                            (int) Utils.getCertainDPI(RegisterSelectResellerActivity.this, 25));

                    ImageView tickIcon = new ImageView(RegisterSelectResellerActivity.this);
                    tickIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_tick_no_tint));
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, (int)Utils.getCertainDPI(RegisterSelectResellerActivity.this, 20));
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params2.addRule(RelativeLayout.CENTER_VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT);

                    tickIcon.setLayoutParams(params2);
                    l.addView(label);
                    l.addView(tickIcon);
                    ViewHolder holder = new ViewHolder();
                    holder.label = label;
                    holder.tickIcon = tickIcon;

                    l.setTag(holder);
                    convertView = l;
                }
                ViewHolder holder = (ViewHolder) convertView.getTag();
                TextView label = holder.label;
                ImageView tickIcon = holder.tickIcon;

                HashMap<String, String> reseller = resellers.get(index);

                label.setText(reseller.get("name"));
                label.setTextSize(16);


                // The selected row gets the tint background, white text and a visible tick. Other
                // rows get the list background, black text and a hidden tick.
                if (selectedIndex == index)
                {
                    convertView.setBackground(TintedImageView.getCurrentTintColorDrawable());
                    label.setTextColor(Color.WHITE);
                    tickIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    convertView.setBackground(Utils.getListTintBackground());
                    label.setTextColor(Color.BLACK);
                    tickIcon.setVisibility(View.GONE);
                }

                // Set on every bind, because a recycled row may now show a different position and
                // the listener must report that index.
                InstrumentationCallbacks.setOnClickListenerCalled(convertView, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onItemSelected(index, v);
                    }
                });

                return convertView;
            }
        };

        TextView questionText = findViewById(R.id.questionText);
        questionText.setTypeface(SkyHelper.getEuclidFont(this));

        ListView optionsList = findViewById(R.id.optionsList);
        optionsList.setAdapter(adapter);
    }

    /**
     * Opens the date of birth registration step.
     */
    private void openDateOfBirth()
    {
        RegisterStep3DateOfBirthActivity.push(this);

    }



}
