package com.seldalor.fragment.file;

import com.seldalor.R;
import com.seldalor.fragment.medication.TakePhotoView;

/**
 * Vista que nos permitira tomar la nueva imagen del usuario
 */
public class TakePhotoUserView extends TakePhotoView {

    /**
     * Obtiene el layout correspondiente a la vista
     *
     * @return id del layout
     */
    @Override
    protected int getViewLayout() {
        // Only the layout differs from TakePhotoView.
        return R.layout.take_photo_user_view;
    }

}
