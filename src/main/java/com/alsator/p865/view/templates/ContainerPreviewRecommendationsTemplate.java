/*
 * Renders a recommendations container as a header with a default tab and an optional popular tab,
 * a horizontally scrolling strip of tiles, and a "view all" bar beneath. loadView builds these
 * views, and updateTiles uses them to rebuild the tile strip on load, unload and tab clicks: it
 * drops hidden tiles and tiles of the other tab, and caps the strip at ten. Each tile view is
 * tagged with its index in the container's children, so buttonClicked can map a click back to the
 * child and pass it to the container's select command. The horizontal scroll offset is stored on
 * the container in unload and restored, clamped to the content width, in load.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.content.ContentContainer;
import com.content.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerRecommendations;
import com.alsator.p865.valueObjects.ContainerRecommendationsTile;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContainerPreviewRecommendationsTemplate extends ContainerPreviewBaseTemplate {

    private ContainerRecommendations _recommendationsContainer;
    private CustomView _viewHeader;
    private TextView _viewHeaderButtonDefault;
    private TextView _viewHeaderButtonPopular;
    private HorizontalScrollView _viewTiles;
    private CustomView _viewTilesContent;
    private ArrayList<CustomView> _viewTilesButtons;
    /**
     * Visible tiles of the active tab, before the ten-tile cap; "view all" uses this full list,
     * not just the tiles shown in the strip.
     */
    private List<ContainerRecommendationsTile> _tilesAvailable;
    private CustomView _buttonViewAll;

    public ContainerPreviewRecommendationsTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object data) {
        super.initialize(data);
        // The cast assumes the data is a ContainerRecommendations; any other type throws
        // ClassCastException here.
        _recommendationsContainer = (ContainerRecommendations)data;
        _tilesAvailable = new ArrayList<>();
        _viewTilesButtons = new ArrayList<>();
    }

    @Override
    protected boolean previewBaseTemplateCanSelect() { return false; }

    @Override
    protected boolean previewBaseTemplateHasColoredBar() { return false; }

    @Override
    protected void buttonClicked(View button) {
        super.buttonClicked(button);

        // The chosen tab is stored on the container rather than here, so it survives unload and
        // load; updateTiles then rebuilds the strip and header for that tab.
        if ((button == _viewHeaderButtonDefault) || (button == _viewHeaderButtonPopular)) {
            _recommendationsContainer.setPopularSelected(button == _viewHeaderButtonPopular);
            updateTiles();
        }
        else if (button == _buttonViewAll) {
            // Builds a temporary folder from every tile of the active tab, including those cut by
            // the ten-tile cap, titled after the active tab.
            ContainerFolder container = new ContainerFolder();
            container.setTitle(_recommendationsContainer.isPopularSelected() ? _recommendationsContainer.getTitlePopular() : _recommendationsContainer.getTitle());
            for(ContainerRecommendationsTile tile : _tilesAvailable) {container.getChildren().add(tile);}
            if ((_recommendationsContainer.getCommandSelect() != null) && (_recommendationsContainer.getCommandSelect().canExecute(container))) {
                _recommendationsContainer.getCommandSelect().execute(container); }
        }
        else if (_viewTilesButtons.contains(button)) {
            // The tag is the tile's index in the container's children, set in updateTiles, not its
            // position in the strip, so it indexes the children list directly.
            int index = (int)button.getTag();
            ContainerRecommendationsTile container = (ContainerRecommendationsTile)_recommendationsContainer.getChildren().get(index); //its one of the tiles
            if ((_recommendationsContainer.getCommandSelect() != null) && (_recommendationsContainer.getCommandSelect().canExecute(container))) {
                _recommendationsContainer.getCommandSelect().execute(container); }
        }
    }

    private void updateTiles() {

        //clear stuff
        for(CustomView btn : _viewTilesButtons) { btn.removeFromSuperview(); }
        _viewTilesButtons.clear();
        _tilesAvailable.clear();

        // When the template is not loaded, the method stops after clearing, so the strip stays
        // empty.
        if (getIsLoaded() == false) { return; }

        // Without a popular title there are no tabs: popularTilesAvailable stays false, tab
        // filtering is skipped and every visible tile is shown.
        boolean hasPopularTitle = _recommendationsContainer.getTitlePopular() != null;
        boolean popularTilesAvailable = false;
        for(int i = 0; i < _recommendationsContainer.getChildren().size(); i++) {
            ContentContainer recommendationsTileObject = _recommendationsContainer.getChildren().get(i);
            if ((recommendationsTileObject.getIsHidden() == false) && (recommendationsTileObject instanceof ContainerRecommendationsTile)) {
                ContainerRecommendationsTile recommendationsTile = (ContainerRecommendationsTile) recommendationsTileObject;
                if ((hasPopularTitle) && (recommendationsTile.isPopular())) { popularTilesAvailable = true; }
                _tilesAvailable.add(recommendationsTile);
            }
        }
        // Falls back to the default tab when the popular tab was selected but no visible popular
        // tile remains.
        if ((popularTilesAvailable == false) && (_recommendationsContainer.isPopularSelected())) {_recommendationsContainer.setPopularSelected(false); }

        // With popular tiles, each tab takes half the header width and the popular tab sits right
        // of the default one plus the separator margin; for a 400 px header and a 2 px separator
        // the default spans 0 to 200 and the popular starts at 202. Otherwise the default tab
        // fills the header and the popular tab is hidden.
        CustomView.Rect frame = _viewHeader.getBounds();
        if (popularTilesAvailable) { frame.size.width = frame.size.width / 2; }
        _viewHeaderButtonDefault.setLayoutParams(frame.toLayoutParams());
        frame.origin.x = CustomView.Rect.fromLayoutParams(_viewHeaderButtonDefault.getLayoutParams()).right() + Styles.marginSeparator();
        _viewHeaderButtonPopular.setLayoutParams(frame.toLayoutParams());
        // The active tab is not clickable and drawn at full opacity, while the inactive tab stays
        // clickable and is dimmed to 0.66.
        _viewHeaderButtonDefault.setClickable(_recommendationsContainer.isPopularSelected());
        _viewHeaderButtonDefault.setAlpha(_viewHeaderButtonDefault.isClickable() ? 0.66f : 1);
        _viewHeaderButtonPopular.setVisibility(popularTilesAvailable ? View.VISIBLE : View.GONE);
        _viewHeaderButtonPopular.setClickable(_recommendationsContainer.isPopularSelected() == false);
        _viewHeaderButtonPopular.setAlpha(_viewHeaderButtonPopular.isClickable() == false ? 1 : 0.66f);


        if (hasPopularTitle) {
            for(int i = 0; i < _tilesAvailable.size(); i++) {
                ContainerRecommendationsTile recommendationsTile = _tilesAvailable.get(i);
                // Drops tiles whose popular flag does not match the selected tab; the index is
                // stepped back because removal shifts the next tile into slot i.
                if (_recommendationsContainer.isPopularSelected() != recommendationsTile.isPopular()) {
                    _tilesAvailable.remove(i);
                    i--;
                }
            }
        }

        List<ContainerRecommendationsTile> recommendationsTilesToDisplay = new ArrayList<>(_tilesAvailable);
        // More than ten tiles are cut to ten by taking one tile in turn from sessions, others, and
        // documents (PDF or website), checking the count after each pick. With 8 sessions, 1 other
        // and 3 documents the picks run S O D, S D, S D, S, S, S, giving 6 sessions, 1 other and 3
        // documents. The loop ends because there are always more than ten tiles to take.
        if (recommendationsTilesToDisplay.size() > 10) {
            //take 10 tiles, alternating between sessions, others and documents
            List<ContainerRecommendationsTile> recommendationsTilesSessions = new ArrayList<>();
            List<ContainerRecommendationsTile> recommendationsTilesOthers = new ArrayList<>();
            List<ContainerRecommendationsTile> recommendationsTilesDocuments = new ArrayList<>();
            for(ContainerRecommendationsTile recommendationsTile : recommendationsTilesToDisplay) {
                if (recommendationsTile.getTarget() instanceof ContainerSession) {recommendationsTilesSessions.add(recommendationsTile);}
                else if ((recommendationsTile.getTarget() instanceof ContainerPDF) || (recommendationsTile.getTarget() instanceof ContainerWebsite)) {recommendationsTilesDocuments.add(recommendationsTile); }
                else { recommendationsTilesOthers.add(recommendationsTile); }
            }
            List<ContainerRecommendationsTile> recommendationsTilesToDisplaySessions = new ArrayList<>();
            List<ContainerRecommendationsTile> recommendationsTilesToDisplayOthers = new ArrayList<>();
            List<ContainerRecommendationsTile> recommendationsTilesToDisplayDocuments = new ArrayList<>();
            while (((recommendationsTilesToDisplaySessions.size() + recommendationsTilesToDisplayOthers.size() + recommendationsTilesToDisplayDocuments.size()) != 10)) {
                if (recommendationsTilesSessions.size() > 0) { recommendationsTilesToDisplaySessions.add(recommendationsTilesSessions.get(0)); recommendationsTilesSessions.remove(0);}
                if (((recommendationsTilesToDisplaySessions.size() + recommendationsTilesToDisplayOthers.size() + recommendationsTilesToDisplayDocuments.size()) == 10)) {break;}
                if (recommendationsTilesOthers.size() > 0) { recommendationsTilesToDisplayOthers.add(recommendationsTilesOthers.get(0)); recommendationsTilesOthers.remove(0);}
                if (((recommendationsTilesToDisplaySessions.size() + recommendationsTilesToDisplayOthers.size() + recommendationsTilesToDisplayDocuments.size()) == 10)) { break; }
                if (recommendationsTilesDocuments.size() > 0) { recommendationsTilesToDisplayDocuments.add(recommendationsTilesDocuments.get(0)); recommendationsTilesDocuments.remove(0);}
            }
            // Removing unpicked tiles from the copy, instead of joining the three picked lists,
            // keeps the tiles in their original order.
            for(int i = 0; i < recommendationsTilesToDisplay.size(); i++) {
                ContainerRecommendationsTile recommendationsTile = recommendationsTilesToDisplay.get(i);
                if ((recommendationsTilesToDisplaySessions.contains(recommendationsTile) == false) && (recommendationsTilesToDisplayOthers.contains(recommendationsTile) == false)  && (recommendationsTilesToDisplayDocuments.contains(recommendationsTile) == false)) {
                    recommendationsTilesToDisplay.remove(i);
                    i--;
                }
            }
        }

        // Tiles are laid out left to right, each starting two default margins after the previous
        // tile's right edge and centered vertically in the strip; with an 8 px margin and 200 px
        // tiles the first starts at 16 and the second at 232.
        int i = 0;
        int maxChildX = 0;
        while (i < recommendationsTilesToDisplay.size()){
            ContainerRecommendationsTile recommendationsTile = recommendationsTilesToDisplay.get(i);

            int x = maxChildX + (Styles.marginDefault() * 2);
            CustomView view = createTile(recommendationsTile.getResource(), recommendationsTile.getTitle(), recommendationsTile.getText());
            _viewTilesContent.addView(view);
            _viewTilesButtons.add(view);
            // indexOf finds the first matching child, so this tag is what buttonClicked uses to
            // look the tile up again.
            view.setTag(_recommendationsContainer.getChildren().indexOf(recommendationsTile)); //index from origin
            CustomView.Rect rect = view.getBounds();
            rect.origin.x = x;
            rect.origin.y = (_viewTilesContent.getBounds().height() - view.getFrame().height()) / 2;
            view.setFrame(rect);
            ((TextView)view.getChildAt(1)).setGravity(Gravity.TOP);
            view.setOnClickListener(this);
            maxChildX = view.getFrame().right();
            i++;
        }

        // The content width covers the last tile plus a trailing double margin, which sets how far
        // the horizontal scroll view can scroll.
        CustomView.Rect fr = _viewTilesContent.getFrame();
        fr.size.width = maxChildX;
        fr.size.width += Styles.marginDefault() * 2;
        _viewTilesContent.setFrame(fr);

    }

    @Override
    public void load() {
        super.load();
        updateTiles();
        // Clamps the saved offset to the scrollable range: with 1000 px of content and a 400 px
        // viewport a saved 700 becomes 600, and content narrower than the viewport gives a
        // negative value that is raised to 0.
        int scrollX = _recommendationsContainer.getLastScrollPosition();
        if (scrollX + _viewTiles.getLayoutParams().width > _viewTilesContent.getFrame().width())
        {
            scrollX = _viewTilesContent.getFrame().width() - _viewTiles.getLayoutParams().width;
        }
        if (scrollX < 0) { scrollX = 0; }

        final int scrollXFinal = scrollX;
        // The scroll is set in a posted runnable, so it runs after the views queued before it, not
        // during this call.
        _viewTiles.post(new Runnable() {
            public void run() {
                _viewTiles.setScrollX(scrollXFinal); }
        });
    }

    @Override
    public void unload() {
        super.unload();
        // The offset is read before updateTiles runs, while the tile views are still present.
        _recommendationsContainer.setLastScrollPosition(_viewTiles.getScrollX());
        updateTiles();
    }

    @Override
    protected void loadView() {
        super.loadView();

        //recommended content will have "popular"
        //recommended content will have tiles too
        _viewContent.removeFromSuperview();
        _viewScroll = null;
        _viewContent = null;

        // name + background header
        _viewHeader = new CustomView(getContext());
        addView(_viewHeader);
        // The header is full width and 30 dp tall; its bounds later set the tab widths and the
        // height of the "view all" bar.
        _viewHeader.setFrame(new CustomView.Rect(0, 0, this.getBounds().width(), Styles.ConvertDPToPX(30.0f)));

        // The width given here is not final: updateTiles replaces the layout params of both tab
        // labels.
        _viewHeaderButtonDefault = createLabel(_recommendationsContainer.getTitle(), Styles.fontMedium(), Styles.fontSize4(), Styles.ConvertDPToPX(Integer.MAX_VALUE), 1);
        _viewHeader.addView(_viewHeaderButtonDefault);
        _viewHeaderButtonDefault.setBackgroundColor(Styles.color2());
        _viewHeaderButtonDefault.setGravity(Gravity.CENTER);
        _viewHeaderButtonDefault.setOnClickListener(this);


        _viewHeaderButtonPopular = createLabel(_recommendationsContainer.getTitlePopular(), Styles.fontMedium(), Styles.fontSize4(), Styles.ConvertDPToPX(Integer.MAX_VALUE), 1);
        _viewHeader.addView(_viewHeaderButtonPopular);
        _viewHeaderButtonPopular.setBackgroundColor(Styles.color2());
        _viewHeaderButtonPopular.setGravity(Gravity.CENTER);
        _viewHeaderButtonPopular.setOnClickListener(this);

        //calculate tile height
        CustomView sampleTile = createTile(null, null, null);

        // tiles
        _viewTiles = new HorizontalScrollView(getContext());
        addView(_viewTiles);
        // The strip sits under the header and is three default margins taller than a tile, which
        // leaves room to center the tiles vertically.
        _viewTiles.setLayoutParams(new CustomView.Rect(0, _viewHeader.getFrame().bottom(), this.getBounds().width(), sampleTile.getFrame().height() + (Styles.marginDefault() * 3)).toLayoutParams());
        _viewTiles.setScrollbarFadingEnabled(false);
        _viewTiles.setHorizontalFadingEdgeEnabled(false);
        _viewTiles.setHorizontalScrollBarEnabled(false);
        _viewTiles.setBackgroundColor(Styles.color2());

        _viewTilesContent = new CustomView(getContext());
        _viewTiles.addView(_viewTilesContent);
        // The content view starts at the viewport's size; updateTiles widens it to fit the tiles.
        _viewTilesContent.setFrame(new CustomView.Rect(new CustomView.Point(0, 0), CustomView.Rect.fromLayoutParams(_viewTiles.getLayoutParams()).size));

        // view all
        _buttonViewAll = new CustomView(getContext());
        addView(_buttonViewAll);
        _buttonViewAll.setOnClickListener(this);
        // The "view all" bar sits under the strip and has the header's height.
        _buttonViewAll.setFrame(new CustomView.Rect(0, CustomView.Rect.fromLayoutParams(_viewTiles.getLayoutParams()).bottom(), this.getBounds().width(), _viewHeader.getBounds().height()));
        _buttonViewAll.setBackgroundColor(Styles.color2());
        TextView viewAll = createLabel(getContext().getResources().getString(R.string.RecommendationsViewAll), Styles.fontMedium(), Styles.fontSize4(), 0, 1);
        _buttonViewAll.addView(viewAll);
        CustomView.Rect frame = CustomView.Rect.fromLayoutParams(viewAll.getLayoutParams());
        // A max width of 0 keeps the label's measured width, so it can be centered both ways in
        // the bar.
        frame.origin.x = (_buttonViewAll.getBounds().width() - frame.width()) / 2;
        frame.origin.y = (_buttonViewAll.getBounds().height() - frame.height()) / 2;
        viewAll.setLayoutParams(frame.toLayoutParams());

        CustomView.Rect fr = getFrame();
        // The template's height ends at the bottom of the "view all" bar.
        fr.size.height = _buttonViewAll.getFrame().bottom();
        setFrame(fr);
    }

    private CustomView createTile(ContentResource resource, String title, String text) {
        // Scales tiles to this view's width against a reference width of ConvertDPToPX(1242) / 2;
        // at exactly that width the scale is 1, giving tiles 290 dp wide with 177 dp tall images.
        float scale = this.getBounds().width() / (Styles.ConvertDPToPX(1242.0f) / 2.0f);

        CustomView view = new CustomView(getContext());
        // The height starts at 0 and is set from the text label's bottom once the children are
        // placed.
        view.setFrame(new CustomView.Rect(0, 0, (int)(Styles.ConvertDPToPX(290.0f) * scale), 0));

        ImageView imageView = new ImageView(getContext());
        view.addView(imageView);
        imageView.setLayoutParams(new CustomView.Rect(0, 0, view.getBounds().width(), (int)(Styles.ConvertDPToPX(177.0f) * scale)).toLayoutParams());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClickable(false);
        if (resource != null) {
            // The bitmap is loaded at the image view's size; with a null resource the image view
            // stays empty but keeps its size.
            Bitmap bmp = Styles.getBitmapFromFile(resource.getValue(), CustomView.Rect.fromLayoutParams(imageView.getLayoutParams()).size);
            imageView.setImageBitmap(bmp);
        }
        CustomView.Rect imageViewFrame = CustomView.Rect.fromLayoutParams(imageView.getLayoutParams());

        // The title may use two lines at the image's width and sits half a default margin below
        // the image.
        TextView viewTilesTitle = createLabel(title, Styles.fontMedium(), Styles.fontSize4(), imageViewFrame.width(), 2);
        view.addView(viewTilesTitle);
        viewTilesTitle.setLayoutParams(CustomView.Rect.fromLayoutParams(viewTilesTitle.getLayoutParams()).offset(imageViewFrame.left(), imageViewFrame.bottom() + (Styles.marginDefault() / 2)).toLayoutParams());

        TextView viewTilesText = createLabel(text, Styles.fontName3(), Styles.fontSize4(), imageViewFrame.width(), 1);
        view.addView(viewTilesText);
        // The text line sits directly under the title's measured bottom.
        viewTilesText.setLayoutParams(CustomView.Rect.fromLayoutParams(viewTilesText.getLayoutParams()).offset(imageViewFrame.left(), CustomView.Rect.fromLayoutParams(viewTilesTitle.getLayoutParams()).bottom()).toLayoutParams());

        CustomView.Rect fr = view.getFrame();
        fr.size.height = CustomView.Rect.fromLayoutParams(viewTilesText.getLayoutParams()).bottom();
        view.setFrame(fr);

        return view;
    }

    /**
     * Measures a label by adding it to this view briefly, then removes it, so the caller must add
     * it to its own parent. A single line with real text is measured with that text; an empty,
     * null or multi-line label is measured with placeholder lines, so its height follows the line
     * count rather than the content.
     */
    private TextView createLabel(String text, Typeface font, float fontSize, int maxWidth, int lines) {
        //placeholder lines are used to measure the label height
        String multilineText = (lines == 1) && (text != null) && (text.length() > 0) ? text : TextUtils.join("\n", new ArrayList<String>(Collections.nCopies(lines, "MEASURE")));
        TextView label = new TextView(getContext());
        label.setText(multilineText);
        label.setSingleLine(lines == 1);
        label.setTypeface(font);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        label.setTextColor(Styles.colorWhite());
        label.setClickable(false);
        label.setGravity(Gravity.CENTER_VERTICAL);

        label.setEllipsize(TextUtils.TruncateAt.END);

        addView(label);
        // A max width of 0 measures against a very wide limit, so the label keeps the natural
        // width of its text.
        CustomView.Rect frame = new CustomView.Rect(new CustomView.Point(0,0), customViewMeasureViewWithMaxWidth(label, maxWidth == 0 ? 99999 : maxWidth));
        removeView(label);

        // A positive max width fixes the label at exactly that width even when the text is
        // narrower, so tile labels line up with the image.
        if (maxWidth > 0) {frame.size.width = maxWidth; }
        label.setLayoutParams(frame.toLayoutParams());

        // The real text replaces the placeholder only after the frame is fixed, so the measured
        // height stays even when the text is shorter or null.
        label.setText(text);

        return label;
    }


}
