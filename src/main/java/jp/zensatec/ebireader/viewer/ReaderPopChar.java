/*
 * Builds and runs the character settings panel of the reader's submenu dialog: text size, vertical
 * or horizontal flow, text color, title and page number switches, page margin, line and character
 * spacing, and single page or spread display. onCreateView looks up the views and registers this
 * object as listener of the size buttons, the two switches and each button group. onResume reads
 * every current setting from mReader to select buttons and hide panes. Each callback logs a
 * "bookview_a" analytics event and writes the new value back through a setter on mReader. onResume
 * and every callback return at once when mReader is null.
 */
package jp.zensatec.ebireader.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.ui.Group3Button;
import jp.zensatec.ebireader.ui.GroupButton;
import jp.zensatec.ebireader.util.FirebaseSupport;

/**
 *  サブメニューのダイアログ本体
 *
 */
public class ReaderPopChar extends SubMenuDialog
    implements GroupButton.GroupButtonCallback,
    Group3Button.Group3ButtonCallback, View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "ReaderPopChar";

    /**
     * The five size buttons; onResume leaves exactly one selected, and clicking moji1 to moji5
     * sets char size 0 to 4 in that order.
     */
    private View moji1;
    private View moji2;
    private View moji3;
    private View moji4;
    private View moji5;
    private GroupButton charFlowState;
    /**
     * The two buttons inside the char flow group, referenced only to disable the flow choice when
     * the reader forces binding.
     */
    private View vertialWriting;
    private View hozirontalWriting;
    private View textColorPane;
    private Group3Button textColor;
    /**
     * The three buttons of the text color group, always enabled or disabled together.
     */
    private View color1;
    private View color2;
    private View color3;
    private Switch displayTitle;
    private Switch displayPage;
    private View pageMarginPane;
    private Group3Button pageMargin;
    private View lineSpacePane;
    private Group3Button lineSpace;
    private View charSpacePane;
    private Group3Button charSpace;
    private View displayModePane;
    private GroupButton displayMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the given layout. The flow buttons are looked up inside their
        // own group pane because on_text and off_text also appear in the display group.
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_char);
        displayModePane = v.findViewById(R.id.display);
        displayMode = new GroupButton(displayModePane, this);
        moji1 = v.findViewById(R.id.moji1);
        moji1.setOnClickListener(this);
        // Each size button starts unselected; onResume selects the one that matches the reader.
        moji1.setSelected(false);
        moji2 = v.findViewById(R.id.moji2);
        moji2.setOnClickListener(this);
        moji2.setSelected(false);
        moji3 = v.findViewById(R.id.moji3);
        moji3.setOnClickListener(this);
        moji3.setSelected(false);
        moji4 = v.findViewById(R.id.moji4);
        moji4.setOnClickListener(this);
        moji4.setSelected(false);
        moji5 = v.findViewById(R.id.moji5);
        moji5.setOnClickListener(this);
        moji5.setSelected(false);

        View charFlow = v.findViewById(R.id.char_flow_display);
        charFlowState = new GroupButton(charFlow, this);
        vertialWriting = charFlow.findViewById(R.id.on_text);
        hozirontalWriting = charFlow.findViewById(R.id.off_text);

        textColorPane = v.findViewById(R.id.text_color_view);
        textColor = new Group3Button(textColorPane, this, true);
        color1 = textColorPane.findViewById(R.id.first_button);
        color2 = textColorPane.findViewById(R.id.second_button);
        color3 = textColorPane.findViewById(R.id.third_button);
        displayTitle = (Switch)v.findViewById(R.id.display_title);
        displayTitle.setOnCheckedChangeListener(this);
        displayPage = (Switch)v.findViewById(R.id.display_page);
        displayPage.setOnCheckedChangeListener(this);
        pageMarginPane = v.findViewById(R.id.page_margin_view);
        pageMargin = new Group3Button(pageMarginPane, this);
        lineSpacePane = v.findViewById(R.id.line_space_view);
        lineSpace = new Group3Button(lineSpacePane, this);
        charSpacePane = v.findViewById(R.id.char_space_view);
        charSpace = new Group3Button(charSpacePane, this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReader == null) {
            return;
        }
        // 向きが 0 以外の場合のみ表示
        if(mReader.getOrientation() == 0) {
            displayModePane.setVisibility(View.GONE);
        }
        else {
            // Single page is display mode 10 and spread is 11, so the group's on state means 10
            // and any other value shows the spread side.
            displayMode.setState(mReader.getDisplayMode() == 10);
            displayModePane.setVisibility(View.VISIBLE);
        }
        // Clearing all five first keeps exactly one selected. For example, a stored size 3 selects
        // moji4, while 2 or any value outside 0 to 4 falls to the default and selects moji3.
        resetCharSize();
        switch(mReader.getCharSize()){
            case 0:
                moji1.setSelected(true);
                break;
            case 1:
                moji2.setSelected(true);
                break;
            case 3:
                moji4.setSelected(true);
                break;
            case 4:
                moji5.setSelected(true);
                break;
            default:
                moji3.setSelected(true);
                break;
        }
        if(mReader.isForceBinding()){
            // 縦・横は固定のためグレーアウト
            vertialWriting.setEnabled(false);
            hozirontalWriting.setEnabled(false);
        }
        else {
            vertialWriting.setEnabled(true);
            hozirontalWriting.setEnabled(true);
            // Only a stich value of 2 shows the horizontal side; onGroupClicked writes 1 for the
            // on side and 2 for the other. When binding is forced, the group state is not restored
            // at all.
            charFlowState.setState(mReader.getStich() != 2);
        }
        // 色変更不可の場合は非表示
        if(mReader.isTextColorChangeable()) {
            int color = mReader.getTextColor();
            if(color == 0xffffffff) { // -1 の時にはグレーアウト
                color1.setEnabled(false);
                color2.setEnabled(false);
                color3.setEnabled(false);
            }
            else {
                color1.setEnabled(true);
                color2.setEnabled(true);
                color3.setEnabled(true);
                // The reader's color value becomes the three-way group's state; onGroup3Clicked
                // later sends the group's state back through setTextColor.
                textColor.setState(color);
            }
            // The pane stays visible even while its buttons are disabled, so the choice is shown
            // but cannot be changed.
            textColorPane.setVisibility(View.VISIBLE);
        }
        else {
            textColorPane.setVisibility(View.GONE);
        }
        // setChecked calls onCheckedChanged when the value differs from the switch's current
        // state. Restoring here can therefore log a display_title or display_page event and pass
        // the reader's own value back to it.
        displayTitle.setChecked(mReader.isTitleVisible());
        displayPage.setChecked(mReader.isPageVisible());

        // A value of -1 hides the pane and leaves the group state untouched; line and character
        // spacing below follow the same rule.
        int margin = mReader.getPageMargin();
        if(margin == -1) {
            pageMarginPane.setVisibility(View.GONE);
        }
        else {
            pageMargin.setState(margin);
            pageMarginPane.setVisibility(View.VISIBLE);
        }
        int lspace = mReader.getLineSpace();
        if(lspace == -1) {
            lineSpacePane.setVisibility(View.GONE);
        }
        else {
            lineSpace.setState(lspace);
            lineSpacePane.setVisibility(View.VISIBLE);
        }
        int cspace = mReader.getCharSpace();
        if(cspace == -1) {
            charSpacePane.setVisibility(View.GONE);
        }
        else {
            charSpace.setState(cspace);
            charSpacePane.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 文字の大きさをリセットする
     */
    private void resetCharSize() {
        // Called before a new button is selected in onResume and onClick, so only one size button
        // stays selected.
        moji1.setSelected(false);
        moji2.setSelected(false);
        moji3.setSelected(false);
        moji4.setSelected(false);
        moji5.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        if (mReader == null) {
            return;
        }
        // Clicking the size that is already selected does nothing, with no event and no setter
        // call. Otherwise the selection moves and the index 0 to 4, matching the button order, is
        // passed to setCharSize.
        switch (v.getId()){

            case R.id.moji1:
                if (!moji1.isSelected()) {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "font_size_min");
                    resetCharSize();
                    moji1.setSelected(true);
                    mReader.setCharSize(0);
                }
                break;
            case R.id.moji2:
                if(!moji2.isSelected()) {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "font_size_small");
                    resetCharSize();
                    moji2.setSelected(true);
                    mReader.setCharSize(1);
                }
                break;
            case R.id.moji3:
                if(!moji3.isSelected()) {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "font_size_mid");
                    resetCharSize();
                    moji3.setSelected(true);
                    mReader.setCharSize(2);
                }
                break;
            case R.id.moji4:
                if(!moji4.isSelected()) {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "font_size_big");
                    resetCharSize();
                    moji4.setSelected(true);
                    mReader.setCharSize(3);
                }
                break;
            case R.id.moji5:
                if(!moji5.isSelected()) {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "font_size_max");
                    resetCharSize();
                    moji5.setSelected(true);
                    mReader.setCharSize(4);
                }
                break;
        }
    }

    @Override
    public void onGroupClicked(int id, int element) {
        if(mReader == null) {
            return;
        }
        // id tells which two-way group was clicked and element which of its buttons. Both groups
        // use on_text for their first button, so any other element counts as the second choice.
        switch(id) {
            case R.id.char_flow_display:
                if(element == R.id.on_text) {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "vertical");
                    mReader.setStich(1);
                }
                else {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "horizontal");
                    mReader.setStich(2);
                }
                break;
            case R.id.display:
                if(element == R.id.on_text) {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_view_single_page");
                    mReader.setDisplayMode(10);
                }
                else {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_view_spread");
                    mReader.setDisplayMode(11);
                }
                break;
        }
    }

    @Override
    public void onGroup3Clicked(int id, int element) {
        if(mReader == null) {
            return;
        }
        // Unlike the two-way groups, the branch and the value sent come from each group's state
        // field rather than from element. States 0 and 1 have their own event names and any other
        // state is logged as the third choice.
        switch(id) {
            case R.id.text_color_view:
                if(textColor.state == 0){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "white_black");
                }else if(textColor.state == 1){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "black_white");
                }else{
                    FirebaseSupport.logEvent(mReader, "bookview_a", "beige_brown");
                }
                mReader.setTextColor(textColor.state);
                break;
            case R.id.page_margin_view:
                if(pageMargin.state == 0){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "margin_wide");
                }else if(pageMargin.state == 1){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "margin_middle");
                }else{
                    FirebaseSupport.logEvent(mReader, "bookview_a", "margin_narrow");
                }
                mReader.setPageMargin(pageMargin.state);
                break;
            case R.id.line_space_view:
                if(lineSpace.state == 0){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "line_space_wide");
                }else if(lineSpace.state == 1){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "line_space_middle");
                }else{
                    FirebaseSupport.logEvent(mReader, "bookview_a", "line_space_narrow");
                }
                mReader.setLineSpace(lineSpace.state);
                break;
            case R.id.char_space_view:
                if(charSpace.state == 0){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "char_space_wide");
                }else if(charSpace.state == 1){
                    FirebaseSupport.logEvent(mReader, "bookview_a", "char_space_middle");
                }else{
                    FirebaseSupport.logEvent(mReader, "bookview_a", "char_space_narrow");
                }
                mReader.setCharSpace(charSpace.state);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(mReader == null) {
            return;
        }
        // The checked value is passed on as is; the logged event name is the same whether the
        // switch was turned on or off.
        switch(buttonView.getId()) {
            case R.id.display_title:
                FirebaseSupport.logEvent(mReader, "bookview_a", "display_title");
                mReader.setDisplayTitle(isChecked);
                break;
            case R.id.display_page:
                FirebaseSupport.logEvent(mReader, "bookview_a", "display_page");
                mReader.setDisplayPage(isChecked);
                break;
        }
    }
}
