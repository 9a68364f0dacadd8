/*
 * Shows an editor for a single note, filled from the "body" argument when the fragment has
 * arguments. On save it hides the keyboard and builds a title from at most the first 50
 * characters. It stamps the current date and then either updates the note with the "_id" argument
 * or creates a new one through NotesDAO, before going back. onResume focuses the editor, shows the
 * soft keyboard and stores the InputMethodManager that the save handler reuses, so saving relies
 * on onResume having run. The nested LinedEditText draws a ruled line under every text line.
 */
package ch.draveren.fragment.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.db.NotesDAO;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditNoteFragment extends BaseFragment{
	
	private EditText note;
	private NotesDAO notesDAO;
	/**
	 * Assigned in onResume, not in onCreateView, yet the save handler calls it.
	 */
	private InputMethodManager inputMethodManager;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.notes_edit, container, false);
		
		notesDAO = new NotesDAO(getActivity());
		
		note = (EditText)view.findViewById(R.id.note);
		
		// Having arguments means edit mode; the same test at save time picks update over create,
		// so edit-mode arguments need both "body" and "_id".
		if(getArguments() != null){
			note.setText(getArguments().getString("body"));
		}
	
		Button saveBtn = (Button)view.findViewById(R.id.saveBtn);
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				inputMethodManager.hideSoftInputFromWindow(note.getWindowToken(), 0);
				
				// Keeps only the date, as two-digit day, two-digit month and four-digit year
				// joined by hyphens.
				SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
				String createdOn = df.format(new Date());
				
				String title = note.getText().toString();
				
				// The title is the first 50 characters of the note
				if(note.getText().length()>50){
					// A 120-character note gets its first 50 characters as title; a note of 50
					// characters or fewer uses its whole text.
					title = note.getText().subSequence(0, 50).toString();
				}
				
				if(getArguments() != null){
					notesDAO.updateNote(getArguments().getLong("_id"), title, note.getText().toString(), createdOn);
				}else{
					notesDAO.createNote(title, note.getText().toString(), createdOn);
				}
				
				((Draveren)getActivity()).tabManager.goBack();
			}
		});
	
		return view;
	}	
		

	public void onResume() {
		super.onResume();
		note.setFocusableInTouchMode(true);
		note.requestFocus();
		
		// Looked up on every resume and kept in the field for the save click.
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(note, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
	public static class LinedEditText extends EditText{
	     private Rect mRect;
	     private Paint mPaint;
	     
	     public LinedEditText(Context context, AttributeSet attrs){
	    	 super(context, attrs);
	        
	    	 mRect = new Rect();
	         mPaint = new Paint();
	         mPaint.setStyle(Paint.Style.STROKE);
	         mPaint.setColor(getResources().getColor(R.color.dark_green));
	        
	     }
	 
	     @Override
	     protected void onDraw(Canvas canvas){	        
	         int count = getLineCount();
	         Rect r = mRect;
	         Paint paint = mPaint;
	         
	         // Draw a line under every text line
	         for (int i = 0; i < count; i++) {
	             // getLineBounds fills r with the line's box and returns its baseline; the rule is
	             // drawn one pixel below it, across the full line width.
	             int baseline = getLineBounds(i, r);
	             canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
	         }
	         
	         // Called after the rules are drawn so the text is painted on top of them.
	         super.onDraw(canvas);
	     }
	 }
	
}
