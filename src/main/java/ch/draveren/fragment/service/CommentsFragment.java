/*
 * Edits the comment text for the previous screen. onResume focuses the field and asks for the soft
 * keyboard. Save hides the keyboard and copies the arguments of the entry one below the last in
 * the tab manager's backStack. It puts the text under "comments", sets the copy back on that
 * fragment and navigates back, where ChangeAddressFragment reads it in onCreateView.
 */
package ch.draveren.fragment.service;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class CommentsFragment extends BaseFragment {
    private EditText comments;
    /**
     * Assigned in onResume, which runs before the save button can be tapped.
     */
    private InputMethodManager inputMethodManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comments, container, false);
        comments = (EditText) view.findViewById(R.id.comments);
        if (getArguments() != null)
            comments.setText(getArguments().getCharSequence("comments"));
        Button saveBtn = (Button) view.findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(comments.getWindowToken(), 0);
                // Hand the text back to the previous fragment through its arguments.
                int position = ((Draveren) getActivity()).tabManager.backStack.size() - 2;
                Bundle b;
                // Copying the existing arguments keeps their other keys; only "comments" is
                // replaced.
                if (((Draveren) getActivity()).tabManager.backStack.get(position).fragment.getArguments() != null)
                    b = new Bundle(((Draveren) getActivity()).tabManager.backStack.get(position).fragment.getArguments());
                else
                    b = new Bundle();
                b.putCharSequence("comments", comments.getText());
                ((Draveren) getActivity()).tabManager.backStack.get(position).fragment.setArguments(b);
                ((Draveren) getActivity()).tabManager.goBack();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        comments.setFocusableInTouchMode(true);
        comments.requestFocus();
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(comments, InputMethodManager.SHOW_IMPLICIT);

    }
}
