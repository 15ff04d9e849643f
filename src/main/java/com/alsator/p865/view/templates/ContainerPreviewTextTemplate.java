/*
 * Text preview: an optional title and then an optional HTML label, stacked from a top margin, with
 * the content and the template sized to what was added.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

/**
 * Text page in a folder: its title, then its text (placeholders already filled) shown as HTML.
 */
public class ContainerPreviewTextTemplate extends ContainerPreviewBaseTemplate
{
    private ContainerText _textContainer;

    public ContainerPreviewTextTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        // Throws ClassCastException for a container that is not a ContainerText.
        _textContainer = (ContainerText)container;
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        int margin = Styles.marginDefault();
        CustomView.Rect contentFrame = _viewContent.getFrame();
        // top is where the next block goes; each block that is added moves it to that block's
        // bottom.
        int top = margin;

        // An empty or null title adds nothing, so the text then starts one margin from the top.
        if (_textContainer.getTitle() != null && _textContainer.getTitle().length() > 0)
        {
            TextView labelTitle = new TextView(getContext());
            _viewContent.addView(labelTitle);
            labelTitle.setTypeface(Styles.fontMedium());
            labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
            labelTitle.setTextColor(Styles.colorTextDefault());
            labelTitle.setText(_textContainer.getTitle());
            CustomView.Rect frameTitle = new CustomView.Rect(new CustomView.Point(margin, top), customViewMeasureViewWithMaxWidth(labelTitle, contentFrame.width() - margin * 2));
            labelTitle.setLayoutParams(frameTitle.toLayoutParams());
            top = frameTitle.bottom();
        }

        if (_textContainer.getText() != null && _textContainer.getText().length() > 0)
        {
            // The helper lays out the label; only its y is moved below the title.
            TextView labelText = baseTemplateCreateLabelHTML(_viewContent, _textContainer.getText());
            CustomView.Rect frameText = CustomView.Rect.fromLayoutParams(labelText.getLayoutParams());
            frameText.origin.y = top;
            labelText.setLayoutParams(frameText.toLayoutParams());
            top = frameText.bottom();
        }

        // With neither title nor text the content is two margins tall.
        contentFrame.size.height = top + margin;
        _viewContent.setFrame(contentFrame);

        CustomView.Rect frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }
}
