/*
 * Robolectric test that fills every field of the profile screen, sets the birth date through the
 * date dialog and gets the province from a simulated network location, which the Places shadow
 * turns into an address. It then picks a photo in TakePhotoUserView, first from the gallery and
 * then from the camera, and saves. Each finished activity's result intent is handed back by hand
 * to its caller with receiveResult, ending at the home activity, whose title bar must then show
 * the name. The final assertions read app().user, the values as the server answered them.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldalor.fragment.file.FileView;
import com.seldalor.fragment.file.TakePhotoUserView;
import com.seldalor.model.User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** The profile (FileView): its fields, the province from the location, the photo; saved on the server, the name drawn on home. */
@Config(shadows = ProfileTest.Places.class)
public class ProfileTest extends AppTest {

    /** The device's geocoder, which knows one place. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Replaces Geocoder.getFromLocation. It always returns one address and ignores max.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            // Only points within 0.1 degrees of 41.39, 2.17 get a sub-admin area. For example,
            // 41.39, 2.17 gives "Barcelona", while 40.0, 2.17 gives null.
            address.setSubAdminArea(Math.abs(latitude - 41.39) < 0.1 && Math.abs(longitude - 2.17) < 0.1 ? "Barcelona" : null);
            return List.of(address);
        }
    }

    @Test
    public void profileIsSavedAndTheNameDrawnOnHome() throws Exception {
        home();
        newUser();
        FragmentActivity file = openTab(Color.RED);
        View v = screen(file).getView();
        type(v, R.id.name, "Marta");
        type(v, R.id.surname, "Soler");
        type(v, R.id.height, "170");
        type(v, R.id.weight, "65");
        type(v, R.id.input_notas, "Alergia a la penicilina");
        ((Spinner) v.findViewById(R.id.input_genre)).setSelection(2);

        v.findViewById(R.id.birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, as in Calendar. This matches the GregorianCalendar(1990, 0, 15)
        // checked at the end.
        picker.updateDate(1990, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LocationManager locations = (LocationManager) file.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the geolocator is clicked, so the location
        // request has a provider to listen to.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        v.findViewById(R.id.geolocator).performClick();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.39);
        here.setLongitude(2.17);
        // Delivers the fix to the registered listeners. The short idle then lets the geocoder
        // lookup update the province spinner.
        shadowOf(locations).simulateLocation(here);
        idle(100);
        assertEquals("Barcelona", ((Spinner) v.findViewById(R.id.input_province)).getSelectedItem());

        v.findViewById(R.id.btn_photo).performClick();
        // peek leaves the request in the queue; its intent is kept for handing the photo result
        // back later.
        Intent photoRequest = shadowOf(file).peekNextStartedActivityForResult().intent;
        FragmentActivity photo = next(file); // (starting it names its class in the intent)
        View p = screen(photo).getView();
        assertEquals(TakePhotoUserView.class, screen(photo).getClass());

        // A 1000 x 1000 file that the gallery cursor below points to.
        File picked = picture(new File(file.getCacheDir(), "gallery.png"));
        p.findViewById(R.id.btn_gallery).performClick();
        Intent gallery = shadowOf(photo).getNextStartedActivityForResult().intent;
        // Arbitrary content URI. The resolver cursor registered for it maps it to the file above.
        Uri uri = Uri.parse("content://gallery.example/images/7");
        // Minimal cursor: moveToFirst succeeds, only the DATA column has an index (0), getString
        // returns the picked path for any column, and close does nothing.
        shadowOf(photo.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
            }

            public String getString(int column) {
                return picked.getPath();
            }

            public void close() {
            }
        });
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        // The screen shows the picture 250 pixels wide, scaled from the 1000-pixel file.
        assertEquals(250, ((BitmapDrawable) ((ImageView) p.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());

        p.findViewById(R.id.btn_take_photo).performClick(); // then a new one with the camera
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file in EXTRA_OUTPUT, so the test writes a picture
        // there as a camera would.
        File shot = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // No data intent is needed, since the shot is already at the EXTRA_OUTPUT path.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        p.findViewById(R.id.btn_accept).performClick();
        assertTrue(photo.isFinishing());
        // The class name that starting the activity put into the intent is cleared, so the result
        // is matched to the request made from the profile screen.
        shadowOf(file).receiveResult(photoRequest.setComponent(null), Activity.RESULT_OK, shadowOf(photo).getResultIntent());

        v.findViewById(R.id.btn_guardar).performClick();
        // Saving waits for the server's answer before the profile screen finishes.
        until("the profile saved", file::isFinishing);
        shadowOf(homeActivity).receiveResult(file.getIntent().setComponent(null), Activity.RESULT_OK, shadowOf(file).getResultIntent());
        assertEquals("Marta", ((TextView) home.getView().findViewById(R.id.title_view_bar)).getText().toString());

        User user = app().user; // as the server answered
        assertEquals("Soler", user.surname);
        assertEquals(2, user.gender);
        // The province is stored as an index into province_entries.
        assertEquals("Barcelona", file.getResources().getStringArray(R.array.province_entries)[user.province]);
        assertEquals("170", user.height);
        assertEquals("65", user.weight);
        assertEquals("Alergia a la penicilina", user.notes);
        // The camera shot replaced the gallery pick as the user's photo.
        assertEquals(shot.getPath(), user.photo);
        assertEquals(new GregorianCalendar(1990, 0, 15).getTimeInMillis(), user.birthDate);
    }

    /** Writes a 1000 x 1000 picture there. */
    private static File picture(File to) throws Exception {
        // A black RGB image, written as PNG.
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", to);
        return to;
    }
}
