/*
 * Lets the user pick a pathology type they do not yet use, or type a new one, and returns it to
 * the calling activity. onActivityCreated loads the unused types asynchronously and fills the
 * spinner, which has a prompt entry first, the type names next and an "add new" entry last. The
 * selection listener records the chosen position in pathologySelected and, on the last entry,
 * swaps the spinner for the text field. The save button reads that shared position to build the
 * result.
 */
package com.seldalor.fragment.pathology;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.db.PathologyTypeManager;
import com.seldalor.fragment.BaseView;
import com.seldalor.model.PathologyType;
import com.ixvario.commons.db.DBManager;

import java.util.List;

public class AddPathologyView extends BaseView {

    protected Button saveButton;
    protected Spinner pathologyInput;
    protected EditText pathologyNewInput;
    protected List<PathologyType> pathologyTypes;
    /**
     * Spinner position, not a list index: 0 is the prompt, 1..size are types, size+1 is "add new".
     */
    protected int pathologySelected;

    @Override
    protected int getViewLayout() {
        return R.layout.add_pathology_view;
    }

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);
        if ( view != null ) {
            saveButton = (Button) view.findViewById(R.id.btn_guardar);
            saveButton.setOnClickListener(onClickSaveButton);
            pathologyNewInput = (EditText) view.findViewById(R.id.input_new_pathology);
            pathologyInput = (Spinner) view.findViewById(R.id.input_pathology);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached only inside dataFound, so pathologyTypes is set before any
        // selection callback reads it.
        PathologyTypeManager manager = new PathologyTypeManager(((ExpertViewActivity) getActivity()).getOpenHelper());
        manager.findAllNotUsed(((ExpertApplication) getApplication()).user,
                new DBManager.DBFindAllCallbacks<PathologyType>() {
            @Override
            public void dataFound(List<PathologyType> pathologyTypes) {
                AddPathologyView.this.pathologyTypes = pathologyTypes;

                // Two extra slots for the prompt and the "add new" entry; with 3 types the array
                // has 5 entries and "add new" sits at index 4.
                String[] pathologyNames = new String[pathologyTypes.size()+2];
                pathologyNames[0] = getString(R.string.pathologies_select);
                for (int i=0; i<pathologyTypes.size(); i++) {
                    pathologyNames[i+1] = pathologyTypes.get(i).name;
                }
                pathologyNames[pathologyNames.length-1] = getString(R.string.pathologies_spinner_add);

                pathologyInput.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_view, pathologyNames));
                pathologyInput.setOnItemSelectedListener(onItemSelectedListener);
            }
        });
    }

    public AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> av, View view,
                                   int position, long id) {

            pathologySelected = position;

            // For example, with 3 types position 4 is "add new"; the spinner is hidden and stays
            // hidden, so the typed name becomes the answer.
            if ( position == pathologyTypes.size()+1 ) { // Add new
                pathologyNewInput.setVisibility(View.VISIBLE);
                pathologyInput.setVisibility(View.GONE);
                pathologyNewInput.requestFocus();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> av) {
            // do nothing
        }
    };

    public View.OnClickListener onClickSaveButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Position 0 is the prompt, so pressing save without a choice does nothing.
            if ( pathologySelected > 0 ) {
                Intent intent = new Intent();
                PathologyType pathologyType = null;
                // Position minus one maps back to the type list; with 3 types positions 1-3 select
                // and position 4 builds a new type from the typed name.
                if ( pathologySelected - 1 < pathologyTypes.size() ) { // Select
                    pathologyType = pathologyTypes.get(pathologySelected-1);
                } else { // Add new
                    pathologyType = new PathologyType();
                    pathologyType.name = AddPathologyView.this.pathologyNewInput.getText().toString();
                }
                // The chosen or new type goes back as the activity result under "pathologyType",
                // then the activity closes.
                intent.putExtra("pathologyType", pathologyType);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    };
}
