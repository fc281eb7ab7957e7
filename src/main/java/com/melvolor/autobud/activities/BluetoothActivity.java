/*
 * Lets the user pick one Bluetooth device name for a vehicle and save it through VehicleApi. The
 * vehicle arrives as JSON in the intent extra "vehicle". fetchBluetoothDevices clears the list,
 * adds bonded device names and starts discovery, and mReceiver adds names found during discovery;
 * the vehicle's stored identifier is added once and filtered out of those other sources. The
 * adapter marks the row equal to the device field, and row clicks toggle that selection by
 * updating device and devicePosition. The save menu item reads the same device field to patch the
 * vehicle, and it finishes the activity on success. The progress dialog field is shared by
 * discovery, the receiver, onActivityResult and the save callbacks.
 */
package com.melvolor.autobud.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.VehicleApi;
import com.melvolor.autobud.models.Vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BluetoothActivity extends GlobalInformationActivity {

    /**
     * Request code sent with the enable-Bluetooth intent and matched in onActivityResult, so the
     * list is refetched once the user turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Adapter position of the checked row, or -1 when none is checked; it is updated both while
     * drawing the row that matches device and on row clicks.
     */
    private int devicePosition = -1;
    /**
     * Name of the chosen device. It starts as the vehicle's Bluetooth identifier, becomes a row's
     * name on click and becomes "" when the checked row is clicked again, and it is sent as is
     * when saving.
     */
    private String device;
    /**
     * Reused on every fetch. It holds only the vehicle's stored identifier, if any, which is
     * appended to the adapter after the bonded names.
     */
    private final ArrayList<String> devicesList = new ArrayList<>();
    private Vehicle vehicle;
    private BluetoothDevicesAdapter devicesAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeContainer;
    private ProgressDialog progress;
    /**
     * Set once the receiver has been registered, so onDestroy only unregisters a receiver that was
     * registered.
     */
    private boolean receiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.bluetooth_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Sets the default font for text inflated through the Calligraphy wrapper installed in
        // attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null on hardware without Bluetooth. The dialog's only button
        // finishes the activity, and on this path no list or adapter is set up.
        if (mBluetoothAdapter == null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(getResources().getString(R.string.bluetooth_not_supported_title));
            alertDialogBuilder.setMessage(getResources().getString(R.string.bluetooth_not_supported_description));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            alertDialogBuilder.create();
            alertDialogBuilder.show();
        } else {

            listView = findViewById(R.id.listview);

            setSwipeContainer();

            setDevicesAdapter();

            Gson gson = new Gson();

            // On first launch the vehicle is read from the intent. A missing extras bundle throws
            // the NullPointerException caught below, which leaves vehicle null and skips
            // fetchBluetoothDevices.
            if (savedInstanceState == null) {
                try {
                    String vehicleString = getIntent().getExtras().getString("vehicle");
                    if (vehicleString != null) {
                        vehicle = gson.fromJson(vehicleString, Vehicle.class);
                    }
                    fetchBluetoothDevices();

                } catch (NullPointerException e) {
                    vehicle = null;
                }

            } else {

                // After recreation only the vehicle is restored, parsed with the same
                // DrivianRestApi Gson that onSaveInstanceState writes with. The list is not
                // fetched on this path, so the new adapter stays empty until a swipe refresh.
                String vehicleString = savedInstanceState.getString("vehicle");
                if (vehicleString != null) {
                    vehicle = DrivianRestApi.getGsonBuilder().fromJson(vehicleString, Vehicle.class);
                }
            }
        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            if (vehicle != null) {
                savedInstanceState.putString("vehicle", DrivianRestApi.getGsonBuilder().toJson(vehicle));
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Don't forget to unregister the ACTION_FOUND receiver.
        if (receiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Pulling down re-runs the whole fetch, which ends by switching the refresh indicator off.
     */
    private void setSwipeContainer() {
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchBluetoothDevices();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setDevicesAdapter() {

        devicesAdapter = new BluetoothDevicesAdapter(this, new ArrayList<String>());

        listView.setAdapter(devicesAdapter);
    }

    /**
     * Each call to getView inflates a new row; convertView is not reused.
     */
    private class BluetoothDevicesAdapter extends ArrayAdapter<String> {

        public BluetoothDevicesAdapter(Context context, List<String> devices) {
            super(context, 0, devices);
        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            final String bluetooth = getItem(position);

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bluetooth_list, parent, false);

            TextView bluetoothText = convertView.findViewById(R.id.bluetooth);
            bluetoothText.setText(bluetooth);

            // A row shows the check mark only when its name equals a non-empty device. Drawing
            // that row also records its position, so devicePosition follows the row the list last
            // drew for the chosen name.
            if (device != null && !device.equals("")) {
                if (bluetooth != null) {
                    if (bluetooth.equals(device)) {
                        devicePosition = position;
                        ImageView bluetoothCheck = convertView.findViewById(R.id.bluetoothCheck);
                        bluetoothCheck.setVisibility(View.VISIBLE);
                    }
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (device != null && !device.equals("")) {

                        // Clears the previous check mark. Child views count from the first visible
                        // row; getChildAt returns null when that row is not a current child view.
                        View view1 = listView.getChildAt(devicePosition - listView.getFirstVisiblePosition());
                        if (view1 != null) {
                            ImageView bluetoothCheck = view1.findViewById(R.id.bluetoothCheck);
                            bluetoothCheck.setVisibility(View.INVISIBLE);
                        }

                    }

                    // Clicking a different row moves the selection there, while clicking the
                    // checked row clears it, leaving device "" and devicePosition -1. For example,
                    // with row 3 checked and row 1 first visible, the old mark sits on child 2;
                    // clicking row 5 then shows the mark on child 4.
                    if (devicePosition != position) {
                        device = bluetooth;
                        devicePosition = position;

                        // The child index is null when the row is off screen; getView then draws
                        // the mark when that row is shown, because device now equals its name.
                        View view1 = listView.getChildAt(position - listView.getFirstVisiblePosition());
                        if (view1 != null) {
                            ImageView bluetoothCheck = view1.findViewById(R.id.bluetoothCheck);
                            bluetoothCheck.setVisibility(View.VISIBLE);
                        }
                    } else {
                        device = "";
                        devicePosition = -1;
                    }
                }
            });

            return convertView;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_save);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Sends the current device together with the vehicle; device may be "" after
                // deselection. Only handleSuccess closes the activity, while the other two
                // outcomes just dismiss the progress dialog and keep the screen open.
                VehicleApi.getInstance(BluetoothActivity.this).patchVehicleBluetooth(BluetoothActivity.this, device, vehicle, new ResponseHandler<Vehicle>() {
                    @Override
                    public void handleSuccess(Response<Vehicle> response) {
                        finish();
                        if(progress != null) {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void handleInSuccess(Response<Vehicle> response) {
                        if(progress != null) {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void handleFailure() {
                        if(progress != null) {
                            progress.dismiss();
                        }
                    }
                });
                return true;
            }
        });

        return true;
    }

    /**
     * Returns a list holding only the stored identifier. Bonded names go straight into
     * devicesAdapter, and discovered names arrive later through mReceiver.
     */
    private List<String> getBluetoothDevices() {

        devicesList.clear();

        if (vehicle != null && vehicle.getBluetoothIdentifier() != null && !vehicle.getBluetoothIdentifier().equals("")) {
            devicesList.add(vehicle.getBluetoothIdentifier());
        }

        // When Bluetooth is off, the system enable prompt is started and nothing else is listed
        // now; onActivityResult refetches on RESULT_OK.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {

            // Any discovery already running is cancelled before startDiscovery is called below.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            progress = new ProgressDialog(BluetoothActivity.this);
            progress.setTitle(getResources().getString(R.string.loading_title));
            progress.setMessage(getResources().getString(R.string.loading_description_bluetooth));
            // The dialog can't be dismissed by back or an outside touch. Only its Cancel button,
            // the discovery-finished broadcast, a save callback or a non-OK activity result
            // dismiss it.
            progress.setCancelable(false);
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progress.dismiss();
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                }
            });

            progress.show();

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device1 : pairedDevices) {
                    // Unnamed devices are skipped, and so are names equal to the stored
                    // identifier, because that name is added separately from devicesList.
                    if (device1.getName() != null && (vehicle == null || !device1.getName().equals(vehicle.getBluetoothIdentifier()))) {
                        devicesAdapter.add(device1.getName());
                    }
                }
            }

            mBluetoothAdapter.startDiscovery();

            // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered after startDiscovery, listening both for found devices and for the end of
            // discovery.
            registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
            receiverRegistered = true;
        }

        return devicesList;
    }

    // Create a BroadcastReceiver for ACTION_FOUND.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device.getName() != null && (vehicle == null || !device.getName().equals(vehicle.getBluetoothIdentifier()))) {
                    devicesAdapter.add(device.getName());
                }

                // fetchBluetoothDevices shows the empty layout when nothing was listed at that
                // moment, so the first found name, which brings the count to 1, switches back to
                // the list.
                if (devicesAdapter.getCount() == 1) {
                    ListView listView = findViewById(R.id.listview);
                    listView.setVisibility(View.VISIBLE);

                    RelativeLayout emptyLayout = findViewById(R.id.emptyLayout);
                    emptyLayout.setVisibility(View.GONE);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                // Ends the loading dialog when the system reports that discovery has finished.
                progress.dismiss();

            }
        }
    };

    /**
     * device is seeded first so that the stored identifier's row draws checked. The adapter then
     * receives the bonded names followed by the identifier, and visibility is chosen from the
     * count at that moment. For example, two bonded devices plus a stored identifier give a count
     * of 3 and show the list; Bluetooth off with no identifier gives 0 and shows the empty layout.
     */
    private void fetchBluetoothDevices() {

        if (vehicle != null) {
            device = vehicle.getBluetoothIdentifier();
        }

        devicesAdapter.clear();

        //Populate the list
        List<String> listBluetooth = getBluetoothDevices();

        populateBluetoothList(listBluetooth);

        if (devicesAdapter.getCount() == 0) {

            ListView listView1 = findViewById(R.id.listview);
            listView1.setVisibility(View.GONE);

            RelativeLayout emptyLayout = findViewById(R.id.emptyLayout);
            emptyLayout.setVisibility(View.VISIBLE);

            fillEmptyLayout();
        } else {

            ListView listView1 = findViewById(R.id.listview);
            listView1.setVisibility(View.VISIBLE);

            RelativeLayout emptyLayout = findViewById(R.id.emptyLayout);
            emptyLayout.setVisibility(View.GONE);
        }

        swipeContainer.setRefreshing(false);
    }

    private void fillEmptyLayout() {
        ImageView image = findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_no_bluetooth);
        TextView title = findViewById(R.id.title);
        title.setText(getResources().getString(R.string.no_bluetooth_title));
        TextView description = findViewById(R.id.description);
        description.setText(getResources().getString(R.string.no_bluetooth_description));
    }

    // Populate the bluetooth devices list
    private void populateBluetoothList(List<String> listBluetooth) {

        devicesAdapter.addAll(listBluetooth);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for any other request code is ignored. Any non-OK result, such as the user
        // declining the enable prompt, dismisses the dialog if one exists.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ENABLE_BT) {
                fetchBluetoothDevices();
            }
        } else if (progress != null) {
            progress.dismiss();
        }
    }
}
