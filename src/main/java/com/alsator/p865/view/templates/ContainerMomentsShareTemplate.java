/*
 * Shows a share screen for a captured moment: a centred 250 dp preview of the container's image
 * above a vertical stack of share buttons. loadView builds the layout once and creates a button
 * only for each command on the ContainerMomentsShare that exists and accepts execution. load and
 * unload fill and clear the preview bitmap, and buttonClicked routes taps to the matching command.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerMomentsShareTemplate extends ContainerBaseTemplate {

	//Members - private
	private ContainerMomentsShare _shareContainer;
	private ImageView _viewImage;
	private CustomButton _buttonPost, _buttonSave, _buttonFacebook, _buttonTwitter;

	//Constructors
	public ContainerMomentsShareTemplate(ContainerBase container, Context context) {
		super(container, context);
	}
	
	//Members - overloaded
	@Override
	protected void initialize(Object object){
		super.initialize(object);
		// The cast expects a ContainerMomentsShare; loadView, load and buttonClicked all read this
		// field, so it must be set before any of them runs.
		_shareContainer = (ContainerMomentsShare)object;
	}

	//Handlers
	@Override
	protected void buttonClicked (View view){
		super.buttonClicked(view);
		// A button that loadView did not create stays null, so a click can only match a button
		// that is actually on screen.
		if(view == _buttonSave){
			_shareContainer.getCommandSave().execute(null);
		}
		else if(view == _buttonPost){
			// Only the post command receives the image path; the other three commands get null.
			_shareContainer.getCommandPost().execute(_shareContainer.getImage());
		}
		else if(view == _buttonTwitter){
			_shareContainer.getCommandTwitter().execute(null);
		}
		else if(view == _buttonFacebook){
			_shareContainer.getCommandFacebook().execute(null);
		}
	}

	//Loading
	@Override
	public void load() {
		super.load();
		// The bitmap is decoded at the image view's own layout size, the 250 dp square, rather
		// than at the file's full resolution.
		_viewImage.setImageBitmap(Styles.getBitmapFromFile(_shareContainer.getImage(), CustomView.Rect.fromLayoutParams(_viewImage.getLayoutParams()).size));
	}

	@Override
	public void unload() {
		super.unload();
		// Swapping in a transparent resource drops the view's reference to the decoded bitmap
		// while the template is unloaded.
		_viewImage.setImageResource(android.R.color.transparent);
	}

	//Members - private
	@Override
	protected void loadView(){
		super.loadView();
		
		//Create image view
		int size = Styles.ConvertDPToPX(250); 
		_viewImage = new ImageView(getContext());
		_viewContent.addView(_viewImage);
		// Centres the square horizontally; e.g. with a content width of 1080 px, and if 250 dp
		// came to 750 px, x = (1080 - 750) / 2 = 165.
		CustomView.Rect frameView = new CustomView.Rect(
				(_viewContent.getBounds().width() - size) / 2, 
				Styles.marginDefault() * 2,
				size, 
				size
			);
		_viewImage.setLayoutParams(frameView.toLayoutParams());
		_viewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		//Create buttons
		int top = frameView.bottom() + Styles.marginDefault() * 2; 
		if(_shareContainer.getCommandFacebook() != null && _shareContainer.getCommandFacebook().canExecute(null)){
			_buttonFacebook = baseViewCreateButtonWithText(R.string.MomentsShareFacebook);
			_viewContent.addView(_buttonFacebook);
			_buttonFacebook.setFrame(_buttonFacebook.getFrame().offset(0, top));
			top = _buttonFacebook.getFrame().bottom() + Styles.marginDefault();
		}
		if(_shareContainer.getCommandTwitter() != null && _shareContainer.getCommandTwitter().canExecute(null)){
			_buttonTwitter = baseViewCreateButtonWithText(R.string.MomentsShareTwitter);
			_viewContent.addView(_buttonTwitter);
			_buttonTwitter.setFrame(_buttonTwitter.getFrame().offset(0, top));
			top = _buttonTwitter.getFrame().bottom() + Styles.marginDefault();
		}
		if(_shareContainer.getCommandPost() != null && _shareContainer.getCommandPost().canExecute(null)){
			_buttonPost = baseViewCreateButtonWithText(R.string.MomentsSharePost);
			_viewContent.addView(_buttonPost);
			_buttonPost.setFrame(_buttonPost.getFrame().offset(0, top));
			top = _buttonPost.getFrame().bottom() + Styles.marginDefault();
		}
		if(_shareContainer.getCommandSave() != null && _shareContainer.getCommandSave().canExecute(null)){
			_buttonSave = baseViewCreateButtonWithText(R.string.MomentsShareSave);
			_viewContent.addView(_buttonSave);
			_buttonSave.setFrame(_buttonSave.getFrame().offset(0, top));
			top = _buttonSave.getFrame().bottom() + Styles.marginDefault();
		}
		// The content height ends at the last value of top, including the trailing margin, so the
		// frame is just tall enough for the image and the buttons.
		_viewContent.getFrame().size.height = top;
		Styles.marginDefault();
	}

	//Methods - overridden
	@Override
	protected String baseTemplateGetNavigtionTitle(){
		return getContext().getResources().getString(R.string.MomentsShareNavigationTitle);
	}
}
