/*
 * Shows and edits the profile of the shared user held in ExpertApplication. onCreate loads the
 * province list before initCommonViews builds the province spinner from it, and onActivityCreated
 * fills the form once the views exist. Spinner, date and photo handlers store their picks in
 * fields, and the save handler copies those fields with the text inputs into the shared user
 * before sending it through APIUser.update. The geolocation handler registers a network location
 * listener that reverse-geocodes the first fix, matches it to a province and then unregisters
 * itself; onPause also unregisters it and closes the progress dialog.
 */
package com.seldalor.fragment.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIUser;
import com.seldalor.api.model.APIError;
import com.seldalor.fragment.BaseView;
import com.seldalor.model.User;
import com.dormedor.aam.activity.LIViewActivity;
import com.dormedor.aam.util.LIProgressDialog;
import com.dormedor.aam.util.LIUtils;
import com.ixvario.commons.image.ImageResizer;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.NetworkUtils;
import com.ixvario.commons.util.Utils;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Vista de perfil de usuario
 */
public class FileView extends BaseView {

    /**
     * Tag for every Log call in this class.
     */
    private static final String CLASSTAG = FileView.class.getSimpleName();
    /**
     * Positions in this array match spinner positions and user.province, so index i always means
     * provinces[i] in the spinner, in geolocation matching and in the saved value.
     */
    protected String[] provinces; // provincias recuperadas de los recursos
    /**
     * Spinner position copied into user.gender on save; starts at 0, which is the first gender
     * entry.
     */
    protected int genderSelected; // genero seleccionado
    /**
     * Set both by the province spinner and by a geolocation match; copied into user.province on
     * save.
     */
    protected int provinceSelected; // provincia seleccionada
    /**
     * Assigned only after the new photo decodes; while null, saving keeps the user's existing
     * photo path.
     */
    protected String photoFile; // ruta de la imagen
    /**
     * Milliseconds from the date picker; 0 means no date was picked, and saving then keeps the
     * user's stored birth date.
     */
    protected long birthDateSelected; // fecha seleccionada
    // vistas
    protected ImageView photoView; // vista de la foto
    /**
     * These views stay null until initCommonViews runs with a non-null main view, and every
     * handler below uses them without checking.
     */
    protected EditText nameView; // vista del nombre
    protected EditText surnameView; // vista del apellido
    protected TextView birthDateView; // vista de la fecha de nacimiento
    protected Spinner inputGender; // vista del genero seleccionado
    protected EditText heightView; // vista de la altura introducida
    protected EditText weightView; // vista del peso introducido
    protected EditText notes; // vista de las notas
    protected View geoLocatorView; // vista de la localizacion
    protected Button saveButton; // vista del boton guardar
    protected Spinner inputProvince; // vista de la provincia
    // Geolocalizacion
    protected LIProgressDialog dialog = null;
    /**
     * Both are kept after a lookup starts so that a later tap, onPause or the listener's own
     * callbacks can unregister the listener that is currently registered.
     */
    protected LocationManager locationManager = null;
    protected LocationListener locationListener = null;


    /**
     * Obtiene el layout de la clase
     *
     * @return ID del layout
     */
    @Override
    protected int getViewLayout() {
        return R.layout.file_view;
    }

    /**
     * Método on create de la clase
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initCommonViews, because the province adapter is built from this
        // array.
        provinces = getResources().getStringArray(R.array.province_entries);
    }

    /**
     * Obtiene las vistas de la clase y le asigna sus manejadores
     *
     * @param mainView
     */
    @Override
    protected void initCommonViews(View mainView) {
        super.initCommonViews(mainView);
        // Without a main view no lookups happen, and the fields stay null.
        if (mainView != null) {
            this.geoLocatorView = mainView.findViewById(R.id.geolocator);
            this.geoLocatorView.setOnClickListener(onClickGeoListener);
            this.photoView = (ImageView) mainView.findViewById(R.id.btn_photo);
            this.photoView.setOnClickListener(onClickPhotoListener);
            this.nameView = (EditText) mainView.findViewById(R.id.name);
            this.surnameView = (EditText) mainView.findViewById(R.id.surname);
            this.birthDateView = (TextView) mainView.findViewById(R.id.birthdate);
            this.birthDateView.setOnClickListener(onBirthDateClickListener);
            this.inputGender = (Spinner) mainView.findViewById(R.id.input_genre);
            // Spinner positions follow the order of gender_entries, so the selected position is
            // stored directly as the gender code.
            ArrayAdapter<String> inputGenderAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item_view, getResources().getStringArray(R.array.gender_entries));
            this.inputGender.setAdapter(inputGenderAdapter);
            this.inputGender.setOnItemSelectedListener(onGenderSelectedListener);
            this.inputProvince = (Spinner) mainView.findViewById(R.id.input_province);
            ArrayAdapter<String> inputProvinceAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item_view, this.provinces);
            this.inputProvince.setAdapter(inputProvinceAdapter);
            this.inputProvince.setOnItemSelectedListener(onProvinceSelectedListener);
            this.notes = (EditText) mainView.findViewById(R.id.input_notas);
            this.heightView = (EditText) mainView.findViewById(R.id.height);
            this.weightView = (EditText) mainView.findViewById(R.id.weight);
            this.saveButton = (Button) mainView.findViewById(R.id.btn_guardar);
            this.saveButton.setOnClickListener(onClickSaveButton);
        }
    }

    /**
     * Manejador del click de cara a la geolocalizacion
     */
    private View.OnClickListener onClickGeoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The lookup uses the network location provider and the Geocoder. Without connectivity
            // the handler only shows a connection error toast and starts nothing.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                dialog = LIProgressDialog.show(getActivity(), "",
                        getString(R.string.geolocation), false, true);
                // This unregisters a listener left from an earlier tap, so that repeated taps do
                // not leave several listeners receiving updates.
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }
                // launch the query
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // The field is replaced before registration, so every later
                // removeUpdates(locationListener) targets this listener.
                locationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Log.d(CLASSTAG, "onStatusChanged: " + provider);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Log.d(CLASSTAG, "onProviderEnabled: " + provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // Callbacks can arrive after the fragment is detached; in that case
                        // nothing is done and the listener stays registered.
                        if (getActivity() != null) {
                            Log.d(CLASSTAG, "onProviderDisabled: " + provider);
                            Toast.makeText(getActivity(), R.string.ficha_localizacion, Toast.LENGTH_LONG).show();
                            if (locationManager != null) {
                                locationManager.removeUpdates(locationListener);
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        // A fix received while detached or with a null location is ignored, and
                        // updates continue.
                        if ((getActivity() != null) && (location != null)) {
                            Geocoder geocoder = new Geocoder(getActivity());
                            try {
                                // At most one address is requested, and only its sub-admin area is
                                // used for matching.
                                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                                        location.getLongitude(), 1);
                                String addressAux = (addresses != null && !addresses.isEmpty())
                                        ? addresses.get(0).getSubAdminArea() : null;
                                Log.d(CLASSTAG, "GEO: " + addressAux);
                                if (addressAux != null) {
                                    // The comparison ignores case under the default locale. For
                                    // example "ALPHA" matches an entry "Alpha". The loop does not
                                    // break, so if there are duplicates the last match wins. If
                                    // nothing matches, the current selection is kept.
                                    for (int i = 0; i < provinces.length; i++) {
                                        if (provinces[i].toLowerCase(Locale.getDefault())
                                                .equals(addressAux.toLowerCase(Locale.getDefault()))) {
                                            provinceSelected = i;
                                            inputProvince.setSelection(i);
                                        }
                                    }
                                }
                                // stop query
                                locationManager.removeUpdates(locationListener);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            } catch (IOException e) {
                                Log.e(CLASSTAG, e.getMessage(), e);
                                locationManager.removeUpdates(locationListener);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                };
                // find by network
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            } else {
                Toast.makeText(getActivity(), R.string.error_connection_title, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Manejador del evento de cara a la toma de una foto
     */
    private View.OnClickListener onClickPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes the host is an LIViewActivity that can build an intent for the view
            // named "TakePhotoUserView".
            Intent intent = ((LIViewActivity) getActivity()).getIntent("TakePhotoUserView");
            // The request is started from the activity, not the fragment, so the result reaches
            // the activity's onActivityResult under REQUEST_CODE_TAKE_USER_PHOTO.
            getActivity().startActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_TAKE_USER_PHOTO);
        }
    };

    /**
     * Manejador del evento del guardar datos de usuario
     */
    private View.OnClickListener onClickSaveButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The shared user is changed in place before the API call, so edits stay in memory
            // even if the update fails.
            if (LIUtils.hasValue(photoFile)) {
                ((ExpertApplication) getApplication()).user.photo = photoFile;
            }
            ((ExpertApplication) getApplication()).user.name = nameView.getText().toString();
            ((ExpertApplication) getApplication()).user.surname = surnameView.getText().toString();
            // A stored birth date is overwritten only when the picker set one.
            if (birthDateSelected > 0) {
                ((ExpertApplication) getApplication()).user.birthDate = birthDateSelected;
            }
            ((ExpertApplication) getApplication()).user.gender = genderSelected;
            ((ExpertApplication) getApplication()).user.province = provinceSelected;
            ((ExpertApplication) getApplication()).user.height = heightView.getText().toString();
            ((ExpertApplication) getApplication()).user.weight = weightView.getText().toString();
            ((ExpertApplication) getApplication()).user.notes = notes.getText().toString();
            // The loader key is made from the view definition name and the fragment id, and both
            // callbacks rebuild the same key to hide this loader.
            getLoaderDialog().showLoader(FileView.this, "dialog_" + getViewDefinition().getName()
                    + FileView.this.getId());
            APIUser apiUser = new APIUser();
            apiUser.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(),
                    ((ExpertApplication) getApplication()).user, new APIBase.APIUpdateCallbacks<User>() {
                        @Override
                        public void dataUpdated(User object) {
                            // When the fragment is already detached, the reply is dropped and the
                            // loader is not hidden.
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(FileView.this,
                                        "dialog_" + getViewDefinition().getName() + FileView.this.getId());
                                ((ExpertApplication) getApplication()).user = object;
                                Intent intent = new Intent();
                                // The caller receives RESULT_OK with operation "drawUserName", and
                                // then this activity is closed.
                                intent.putExtra("operation", "drawUserName");
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void dataError(APIError error) {
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(FileView.this,
                                        "dialog_" + getViewDefinition().getName() + FileView.this.getId());
                                // On failure the form stays open with its values, so the user can
                                // save again.
                                APIError.showDialog(getActivity(), R.string.error_api_update_user_title, error);
                            }
                        }
                    });
        }
    };

    /**
     * Manejador del evento de cara al registro de la provincia seleccionada
     */
    private AdapterView.OnItemSelectedListener onProvinceSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The stored value is the position, which is also the province index.
            provinceSelected = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Manejador del evento de cara al registro del genero seleccionado
     */
    private AdapterView.OnItemSelectedListener onGenderSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            genderSelected = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Manejador del registro de la fecha de nacimiento seleccionada
     */
    private View.OnClickListener onBirthDateClickListener = new View.OnClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // The picker defaults to today. A stored birth date takes priority over a new pick, so
            // after picking a date the picker reopens on the user's saved date, not the picked
            // one, when the user already has a birth date.
            Calendar cal = Calendar.getInstance();
            if (((ExpertApplication) getApplication()).user.birthDate != 0) {
                cal.setTimeInMillis(((ExpertApplication) getApplication()).user.birthDate);
            } else if (birthDateSelected != 0) {
                cal.setTimeInMillis(birthDateSelected);
            }
            // Calendar months start at 0, as DatePickerDialog expects, so no conversion is needed.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivityContainer(), dateSetListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            if (datePickerDialog != null) {
                datePickerDialog.setTitle(R.string.ficha_fecha_nacimiento);
                datePickerDialog.show();
            }
        }

        // This field belongs to the click listener and is created once with it.
        private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The date is built at local midnight in the default time zone. For example (1990,
                // 0, 15) gives 15 January 1990 00:00 local time in milliseconds.
                birthDateSelected = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTimeInMillis();
                birthDateView.setText(DateFormatUtils.dateToString(birthDateSelected, "dd-MMM-yyyy"));
            }
        };
    };

    /**
     * Se popula el formulario con datos del usuario o estará en blanco si el usuario
     * que lo rellenará es un nuevo usuario
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the views are looked up, so populateUserForm can write into them.
        populateUserForm(((ExpertApplication) getApplication()).user);
    }

    /**
     * Se popula el formulario con datos del usuario o estará en blanco si el usuario
     * que lo rellenará es un nuevo usuario
     *
     * @param user
     */
    private void populateUserForm(User user) {
        // A user with id 0 or less counts as new, so the form stays blank and the spinners keep
        // position 0.
        if (user.id > 0) {
            if (Utils.hasValue(user.photo)) {
                // getDimension returns pixels as a float, and the cast drops the fraction.
                int reqWidth = (int) getResources().getDimension(R.dimen.form_take_photo_width);
                int reqHeight = (int) getResources().getDimension(R.dimen.form_take_photo_height);
                // The file is decoded subsampled toward the requested size, which avoids loading a
                // full-size image. A null result means it could not be decoded, so the default
                // drawable is shown.
                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(user.photo, reqWidth, reqHeight, null);
                if (bitmap != null) {
                    this.photoView.setBackgroundDrawable(null);
                    this.photoView.setImageBitmap(bitmap);
                } else {
                    this.photoView.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.foto_fichapaciente));
                }
            }
            if (Utils.hasValue(user.height)) {
                this.heightView.setText(user.height);
            }
            if (Utils.hasValue(user.weight)) {
                this.weightView.setText(user.weight);
            }
            if (Utils.hasValue(user.notes)) {
                this.notes.setText(user.notes);
            }
            if (user.birthDate != 0) {
                this.birthDateView.setText(DateFormatUtils.dateToString(user.birthDate, "dd-MMM-yyyy"));
            }
            // Name and surname are checked only for null, so an empty string still clears the
            // field.
            if (user.name != null) {
                this.nameView.setText(user.name);
            }
            if (user.surname != null) {
                this.surnameView.setText(user.surname);
            }
            // The stored codes are used directly as spinner positions and must lie within the
            // entry arrays.
            this.inputGender.setSelection(user.gender);
            this.inputProvince.setSelection(user.province);
        }
    }

    /**
     * Método on_paused de la vista
     */
    @Override
    public void onPause() {
        super.onPause();
        // Updates are removed so the listener does not keep receiving fixes while paused. The
        // manager reference is kept, so a later tap unregisters again harmlessly.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Se popula la vista con la nueva foto que le pasemos
     *
     * @param photoFile
     */
    public void onTakePhotoFinished(String photoFile) {
        // An empty path is ignored. A path is remembered for saving only when it decodes to a
        // bitmap, so a file that cannot be read never replaces the stored photo.
        if (Utils.hasValue(photoFile)) {
            Log.d(CLASSTAG, "[onTakePhotoFinished] " + photoFile);
            int reqWidth = (int) getResources().getDimension(R.dimen.form_take_photo_width);
            int reqHeight = (int) getResources().getDimension(R.dimen.form_take_photo_height);
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(photoFile, reqWidth, reqHeight, null);
            Log.d(CLASSTAG, "[onTakePhotoFinished] " + ((bitmap != null) ? "true" : "false"));
            if (bitmap != null) {
                this.photoFile = photoFile;
                this.photoView.setBackgroundDrawable(null);
                this.photoView.setImageBitmap(bitmap);
            }
        }
    }

}
