/*
 * Runs a camera screen that lays one of the container's images as an overlay over a new photo.
 * loadView decodes the ContainerImage children into bitmaps and builds a fixed layout of a
 * thumbnail strip, a square selected-image view and a black capture bar. show asks for the camera
 * permission, and the resulting 'permissions' property change calls cameraShow(false), which puts
 * a SurfaceView preview behind the selected image. capture rotates, mirrors, scales and crops the
 * photo to the overlay, draws the overlay on top, writes a JPEG and passes the file to the
 * captured command.
 */
package com.alsator.p865.view.templates;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.content.ContentContainer;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContainerMomentsTemplate extends ContainerBaseTemplate {
	
	//Members - private
	private ContainerMoments _momentsContainer;
	/**
	 * Marks that no camera facing has been chosen; cameraShow returns at once while
	 * _cameraPosition holds this value.
	 */
	final private int CAMERA_FACING_UNKNOWN = -1;
	/**
	 * _cameraPosition is a Camera.CameraInfo facing value, not a camera index. _cameraRotation is
	 * the degrees set on the preview in surfaceCreated, and capture reuses it to rotate the
	 * picture.
	 */
	private int _cameraPosition, _cameraRotation;
	/**
	 * Holds the distinct facings found on the device, in camera order; the switch button cycles
	 * through them.
	 */
	private ArrayList<Integer> _cameraPositions;
	/**
	 * _buttonsImages and _buttonsBorders run parallel to _images: index i in each list belongs to
	 * the same thumbnail.
	 */
	private ArrayList<ImageView> _buttonsImages;
	private ArrayList<View> _buttonsBorders;
	private ArrayList<Bitmap> _images;
	private HorizontalScrollView _viewScrollImages;
	private CustomView _viewContentImages;
	private ImageView _viewImageSelected;
	private CustomButton _buttonCapture, _buttonPositionCamera;
	private CustomView _viewCapture;
	private CustomView _cameraView;
	private Camera _camera;
	/**
	 * Index into _images of the overlay in use. It can point past the end when no images loaded,
	 * so the code that reads it checks the size first.
	 */
	private int _indexImageSelected = 0;
	/**
	 * Each capture overwrites this single cache file before handing it to the captured command.
	 */
	private final File _filePhotoCaptured = new File(Globals.directoryCache(), "moment.jpg");

	//Constructors
	public ContainerMomentsTemplate(ContainerBase container, Context context) {
		super(container, context);
	}
	
	//Members - overloaded
	@Override
	protected void initialize(Object object){
		super.initialize(object);
		_momentsContainer = (ContainerMoments)object;
		_buttonsImages = new ArrayList<ImageView>();
		_buttonsBorders = new ArrayList<View>();
		_images = new ArrayList<Bitmap>();
    	_cameraPosition = CAMERA_FACING_UNKNOWN;
    	_cameraPositions = new ArrayList<Integer>();
    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	// Picks the front camera when one exists, otherwise the facing of the first camera; e.g.
    	// cameras [back, front] give _cameraPosition front and _cameraPositions [back, front].
    	// With no cameras the position stays unknown.
    	for(int i = 0; i < Camera.getNumberOfCameras(); i++){ Camera.getCameraInfo(i, cameraInfo);
    		if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || _cameraPosition == CAMERA_FACING_UNKNOWN) 
    			_cameraPosition = cameraInfo.facing;
    		if(!_cameraPositions.contains(cameraInfo.facing))
        		_cameraPositions.add(cameraInfo.facing);
    	}
	}

	@Override
	protected void updateState(){
		super.updateState();
		for(int indexImage = 0; indexImage < _buttonsImages.size(); indexImage++){
			ImageView view = _buttonsImages.get(indexImage);
			// The selected thumbnail and its border are drawn at half opacity (127 of 255); all
			// other thumbnails stay opaque.
			int alpha = indexImage == _indexImageSelected ? 127 : 255;
			view.setAlpha((float)alpha / 255);
			_buttonsBorders.get(indexImage).getBackground().setAlpha(alpha);
		}
	}
	
	@Override
	protected void buttonClicked(View view){
		super.buttonClicked(view);
		if(view == _buttonPositionCamera){
			// The preview is torn down before the facing changes, so the surface callback opens
			// the newly chosen camera from scratch.
			this.cameraHide();
			// Cycles to the next facing and wraps; e.g. with [back, front] and front current,
			// index 1 + 1 = 2 is out of range, so it becomes 0 and back is chosen.
			int indexCameraPosition = _cameraPositions.indexOf(_cameraPosition) + 1;
    		if(indexCameraPosition >= _cameraPositions.size()) indexCameraPosition = 0;
    		_cameraPosition = _cameraPositions.get(indexCameraPosition);
    		this.cameraShow();
		}
		else if(view == _buttonCapture){
			this.capture();
		}
		else if(_buttonsImages.contains(view)){
			_indexImageSelected = _buttonsImages.indexOf(view);
			this.updateSelectedImage();
		}
	}
	
	private void updateSelectedImage(){
		// The size check leaves the selected view empty when no image loaded, but the thumbnail
		// opacities are still updated.
		if(_images.size() > _indexImageSelected) _viewImageSelected.setImageBitmap(_images.get(_indexImageSelected));
		this.updateState();
	}
	
	private void capture(){
		// Without an image there is no overlay to lay over the picture.
		if(_camera != null && _images.size() > _indexImageSelected){ _camera.takePicture(null, null,  new Camera.PictureCallback() {
			@Override 
			public void onPictureTaken(byte[] data, Camera camera) {
				// The output side is capped at 1000 px or the template width, whichever is
				// smaller; e.g. a 720 px wide template gives a size of 720.
				int size = 1000 > getBounds().width() ? getBounds().width() : 1000;
				Bitmap imageCaptured = Styles.getBitmapFromData(data, new CustomView.Size(size, size));
				Bitmap imageOverlay = _images.get(_indexImageSelected);
				//Rotate image if required
				if(_cameraRotation != 0){
					Matrix matrixImage = new Matrix();
					matrixImage.setRotate(_cameraRotation, imageCaptured.getWidth() / 2, imageCaptured.getHeight() / 2); 
					Bitmap imageCapturedRotated = Bitmap.createBitmap(
							imageCaptured, 0, 0, imageCaptured.getWidth(), 
							imageCaptured.getHeight(), matrixImage, true
						);
					imageCaptured.recycle();
					imageCaptured = imageCapturedRotated;
				}
				//Check if the image has to be flipped (front camera)
				if(_cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT){
					Matrix matrixImage = new Matrix();
		            matrixImage.postScale(1, -1, imageCaptured.getWidth() / 2, imageCaptured.getHeight() / 2);
		            Bitmap flippedBitmap = Bitmap.createBitmap(
		            		imageCaptured, 0, 0, imageCaptured.getWidth(), imageCaptured.getHeight(), matrixImage, true
		            	);
		            imageCaptured.recycle();
		            imageCaptured = flippedBitmap;
				}
				//Scale the images to match the same width
				if(imageOverlay.getWidth() != size){
					float scale = (float)size / (float)imageOverlay.getWidth();
					imageOverlay = Bitmap.createScaledBitmap(
							imageOverlay, 
							(int)((float)imageOverlay.getWidth() * scale), 
							(int)((float)imageOverlay.getHeight() * scale), 
							true
						);
				}
				if(imageCaptured.getWidth() != size){
					float scale = (float)size / (float)imageCaptured.getWidth();
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(
							imageCaptured, 
							(int)((float)imageCaptured.getWidth() * scale), 
							(int)((float)imageCaptured.getHeight() * scale), 
							true
						);
					imageCaptured.recycle();
					imageCaptured = scaledBitmap;
				}
				//Crop the image if necessary
				if(imageCaptured.getHeight() > imageOverlay.getHeight()){
					Bitmap croppedBitmap = Bitmap.createBitmap(
							imageCaptured, 
							0, 
							(imageCaptured.getHeight() - imageOverlay.getHeight()) / 2, 
							imageCaptured.getWidth(),
							imageOverlay.getHeight()
						);
					imageCaptured.recycle();
					imageCaptured = croppedBitmap;
				}
				//Combine images
				Bitmap result = Bitmap.createBitmap(imageCaptured.getWidth(), imageCaptured.getHeight(), imageCaptured.getConfig());
			    Canvas canvas = new Canvas(result);
			    canvas.drawBitmap(imageCaptured, new Matrix(), null);
			    canvas.drawBitmap(imageOverlay, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
			    //Release intermediate bitmaps
			    imageCaptured.recycle();
			    // Only a scaled copy of the overlay is recycled; the bitmap in _images is still
			    // shown as a thumbnail and is reused for later captures.
			    if(imageOverlay != _images.get(_indexImageSelected)) imageOverlay.recycle(); 
			    //Save bitmap
			    FileOutputStream outputStream = null;
			    try{
			        outputStream = new FileOutputStream(_filePhotoCaptured);
			        // The JPEG is written at quality 90. A write failure is only printed and does
			        // not stop the steps below.
			        result.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			    }
			    catch (Exception exception){
			        exception.printStackTrace();
			    }
			    finally{
			        try{
			            if (outputStream != null) outputStream.close();
			        }
			        catch (IOException exception){
			            exception.printStackTrace();
			        }
			    }
			    result.recycle();
			    //Trigger command
				if(_momentsContainer.getCommandCaptured() != null && 
						_momentsContainer.getCommandCaptured().canExecute(_filePhotoCaptured)){
					_momentsContainer.getCommandCaptured().execute(_filePhotoCaptured);
				}
				// takePicture stopped the preview; it runs again for the next picture.
				if(_camera != null) _camera.startPreview();
			}
		}) ; }
	}
	
	//Members - private - camera control methods
	private void cameraShow(){ this.cameraShow(true); }
	@SuppressWarnings("deprecation")
	private void cameraShow(boolean requestPermission){
		// With no camera found in initialize, there is nothing to show.
		if(_cameraPosition == CAMERA_FACING_UNKNOWN) return;
		if(requestPermission){
			//Request the camera permission; the view is added once permissions change
			if(_container.getCommandPermission() != null && _container.getCommandPermission().canExecute(Manifest.permission.CAMERA)){
				_container.getCommandPermission().execute(Manifest.permission.CAMERA);
			}
		}
		else{
			//Add camera view
			_cameraView = new CustomView(getContext());
			// The camera view is inserted at child index 0 so it sits beneath the selected image
			// and the capture bar. Its frame copies the selected image's frame, so the overlay
			// covers the preview.
			_viewContent.addView(_cameraView, 0);
			_cameraView.setFrame(CustomView.Rect.fromLayoutParams(_viewImageSelected.getLayoutParams()));
			SurfaceView cameraPreview = new SurfaceView(getContext());
			_cameraView.addView(cameraPreview);
			cameraPreview.setLayoutParams(_cameraView.getBounds().toLayoutParams());
			final SurfaceHolder holderCamera = cameraPreview.getHolder();
	        // The camera is opened only once the surface exists and is released when the surface
	        // is destroyed. Removing the view in cameraHide detaches the SurfaceView, which
	        // destroys its surface.
	        holderCamera.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					// Looks through the camera indices for the first camera whose facing matches
					// _cameraPosition.
					for (int indexCamera = 0; indexCamera < Camera.getNumberOfCameras(); indexCamera++) {
						Camera.getCameraInfo(indexCamera, cameraInfo);
						if (cameraInfo.facing == _cameraPosition) {
							int degrees = 0;
							try{
				                switch (MainActivity.getSharedActivity().getWindowManager().getDefaultDisplay().getRotation()){
				                    case Surface.ROTATION_0: degrees = 0; break;
				                    case Surface.ROTATION_90: degrees = 90; break;
				                    case Surface.ROTATION_180: degrees = 180; break;
				                    case Surface.ROTATION_270: degrees = 270; break;
				                }
				                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				                    // Front camera example: a sensor orientation of 270 with
				                    // display rotation 0 gives 270, and then (360 - 270) % 360 =
				                    // 90.
				                    _cameraRotation = (cameraInfo.orientation + degrees) % 360;
				                    _cameraRotation = (360 - _cameraRotation) % 360;  // compensate the mirror
				                }
				                else{  // back-facing
				                    // Back camera example: a sensor orientation of 90 with display
				                    // rotation 90 gives (90 - 90 + 360) % 360 = 0.
				                    _cameraRotation = (cameraInfo.orientation - degrees + 360) % 360;
				                }
								_camera = Camera.open(indexCamera);
								_camera.setDisplayOrientation(_cameraRotation);
								Camera.Size size = _camera.getParameters().getPreviewSize();
								CustomView.Rect frame = CustomView.Rect.fromLayoutParams(cameraPreview.getLayoutParams());
								// The frame height is set from the preview's width-to-height
								// ratio; e.g. a 1280x720 preview in a 1000 px wide frame gives a
								// height of 1777.
								frame.size.height = (int)((float)size.width / (float)size.height * frame.width());
								// Centres the taller frame vertically; in the example y = (1000 -
								// 1777) / 2 = -388, so the excess falls equally outside the top
								// and bottom of _cameraView.
								frame.origin.y = (_cameraView.getBounds().height() - frame.height()) / 2;
								cameraPreview.setLayoutParams(frame.toLayoutParams());
							}
							catch(RuntimeException e){
								// The camera could not be opened (e.g. it is busy): no preview is shown.
								if(_camera == null) return;
							}
							// Stops after the first matching camera, whether or not opening it
							// succeeded.
							break;
						}
					}
					// When no camera of the chosen facing exists, the default camera is used.
					if(_camera == null)
						_camera = Camera.open();
					// If attaching the preview fails, the camera is released and left null, so
					// surfaceChanged and capture do nothing.
					try {
						_camera.setPreviewDisplay(holderCamera);
					}
					catch (IOException e) {
						_camera.release();
						_camera = null;
					}
				}
	
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					if (_camera != null) {
						// surfaceChanged follows surfaceCreated, so the preview starts only after
						// setPreviewDisplay has run.
						_camera.startPreview();
					}
				}
	
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					if (_camera != null) {
						// Releasing here frees the camera for the next surfaceCreated, e.g. after
						// switching facing.
						_camera.stopPreview();
						_camera.release();
						_camera = null;
					}
				}
			});
		}
	}

	private void cameraHide(){
		if(_cameraView == null) return;
		while(_cameraView.getChildCount() > 0) _cameraView.removeViewAt(0);
		_cameraView.removeFromSuperview();
		_cameraView = null;
	}
	
	//Loading
	@Override
	public void load() {
		super.load();
		// Shows the current selection once the images exist and sets the thumbnail opacities.
		this.updateSelectedImage();
	}
	
	@Override
	public void show() {
		super.show();
		// The preview exists only while the template is shown; hide removes the view and, with its
		// surface, the camera.
		this.cameraShow();
	}

	@Override
	public void hide() {
		super.hide();
		this.cameraHide();
	}
	
	//Members - private
	@Override
	protected void loadView(){
		super.loadView();
		//Add available images
		if(_momentsContainer.getChildren() != null) for(ContentContainer contentContainer : _momentsContainer.getChildren()){
			if(!(contentContainer instanceof ContainerImage)) continue;
			ContainerImage imageContainer = (ContainerImage)contentContainer;
			if(imageContainer.getFilePathImage() == null) continue;
			Bitmap imageBackground = Styles.getBitmapFromFile(imageContainer.getFilePathImage(), _viewContent.getBounds().size);
			if(imageBackground == null) continue;
			_images.add(imageBackground);
		}
		//Replace the scroll view by the content view
		_viewContent.removeFromSuperview();
		this.addView(_viewContent);
		_viewContent.setFrame(CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams()));
		_viewContent.setPadding(0, 0, 0, 0);
		this.removeView(_viewScroll);
		_viewScroll = null;
		//Add images view
		int viewImagesSize = (int)((float)(getBounds().width() - (_images.size() + 1) * 2) / 4.5f); 
		_viewScrollImages = new HorizontalScrollView(getContext());
		_viewContent.addView(_viewScrollImages);
		CustomView.Rect frameScrollImages = new CustomView.Rect(
				0, 
				0, 
				_viewContent.getBounds().width(), 
				viewImagesSize + 4
			);
		_viewScrollImages.setLayoutParams(frameScrollImages.toLayoutParams());
		//Add image view contents
		_viewContentImages = new CustomView(getContext());
		_viewScrollImages.addView(_viewContentImages);
		// The strip's content is as wide as all thumbnails plus their gaps, e.g. 2 x 4 + 3 x 238 =
		// 722, and the horizontal scroll view scrolls it when it is wider than the strip.
		_viewContentImages.setFrame(
			new CustomView.Rect(
				0, 
				0, 
				2 * (_images.size() + 1) + _images.size() * viewImagesSize, 
				frameScrollImages.height()
			)
		);
		//Add images
		for(int index = 0; index < _images.size(); index++){
			ImageView imageView = new ImageView(getContext());
			_viewContentImages.addView(imageView);
			_buttonsImages.add(imageView);
			CustomView.Rect frame = new CustomView.Rect(
					2 + (viewImagesSize + 2) * index, 
					2, 
					viewImagesSize, 
					viewImagesSize
				);
			imageView.setLayoutParams(frame.toLayoutParams());
			imageView.setImageBitmap(_images.get(index));
			imageView.setClickable(true);
			imageView.setOnClickListener(this);
			imageView.setBackgroundColor(Styles.colorGray2());
			//Add image view border
			View viewBorder = new View(getContext());
			_viewContentImages.addView(viewBorder);
			_buttonsBorders.add(viewBorder);
			viewBorder.setLayoutParams(imageView.getLayoutParams());
			GradientDrawable backgroundDrawable = new GradientDrawable();
			backgroundDrawable.setStroke(Styles.ConvertDPToPX(1), Styles.color1());
			backgroundDrawable.setColor(Color.TRANSPARENT);
			viewBorder.setBackground(backgroundDrawable);
			viewBorder.setClickable(false);
		}
		//Add selected image view
		int viewImageSelectedY = CustomView.Rect.fromLayoutParams(_viewScrollImages.getLayoutParams()).bottom() + 2;
		_viewImageSelected = new ImageView(getContext());
		_viewContent.addView(_viewImageSelected);
		// The selected view is a square of the full width less 2 px on each side, placed 2 px
		// below the strip.
		CustomView.Rect frameViewImageSelected = new CustomView.Rect(
				2, 
				viewImageSelectedY, 
				getBounds().width() - 4, 
				getBounds().width() - 4
			);
		_viewImageSelected.setLayoutParams(frameViewImageSelected.toLayoutParams());
		//Add capture view
		Bitmap buttonCaptureImage = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_photo_trigger)).getBitmap();
		_viewCapture = new CustomView(getContext());
		_viewContent.addView(_viewCapture);
		_viewCapture.setFrame(new CustomView.Rect(
				0, 
				frameViewImageSelected.bottom() + 2, 
				getBounds().width(), 
				buttonCaptureImage.getHeight() + 4
			)
		);
		_viewCapture.setBackgroundColor(Color.BLACK);
		// offsetY is how far the capture bar overhangs the content. When it is positive, the bar
		// moves up and the selected image shrinks to a smaller centred square; e.g. an overhang of
		// 76 turns a 1076 square into a 1000 square. Otherwise the bar grows to fill the remaining
		// height.
		int offsetY = _viewCapture.getFrame().bottom() - _viewContent.getBounds().height();
		if(offsetY > 0){
			_viewCapture.setFrame(_viewCapture.getFrame().offset(0, -offsetY));
			frameViewImageSelected.size.height -= offsetY;
			frameViewImageSelected.size.width = frameViewImageSelected.height();
			frameViewImageSelected.origin.x = (_viewContent.getBounds().width() - frameViewImageSelected.width()) / 2;
			_viewImageSelected.setLayoutParams(frameViewImageSelected.toLayoutParams());
		}
		else{
			offsetY = _viewContent.getBounds().height() - _viewCapture.getFrame().bottom();
			CustomView.Rect frameCapture = _viewCapture.getFrame();
			frameCapture.size.height += offsetY;
			_viewCapture.setFrame(frameCapture);
		}
		//Add capture button
		_buttonCapture = baseViewCreateButtonWithImage(buttonCaptureImage);
		_viewCapture.addView(_buttonCapture);
		// The capture button is centred in the bar. The switch button appears only when there is
		// more than one facing, and it is centred in the gap to the right of the capture button.
		_buttonCapture.setCenter(new CustomView.Point(_viewCapture.getBounds().width() / 2, _viewCapture.getBounds().height() / 2));
		
		//Add position button, if required
		if(_cameraPositions.size() > 1){
			_buttonPositionCamera = baseViewCreateButtonWithImage(R.drawable.button_camera_change);
			_viewCapture.addView(_buttonPositionCamera);
			_buttonPositionCamera.setCenter(new CustomView.Point(
					_buttonCapture.getFrame().right() + (_viewCapture.getBounds().width() - _buttonCapture.getFrame().right()) / 2, 
					_viewCapture.getBounds().height() / 2
				)
			);
		}
	}
	
	@Override
	protected String baseTemplateGetNavigtionTitle(){
		return getContext().getResources().getString(R.string.MomentsNavigationTitle);
	}
	
	@Override
	protected boolean baseTemplateLoadsBarTab(){
		// This screen loads neither the tab bar nor the social bar.
		return false;
	}
	
	@Override
	protected boolean baseTemplateLoadsBarSocial(){
		return false;
	}
	
	@Override
	protected void baseTemplateUpdateLayout(){}
	
	//Methods - overridden
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		//Handle permissions
		if(_container == event.getSource() && "permissions".equals(event.getPropertyName())){
			this.cameraShow(false);
		}
	}
}
