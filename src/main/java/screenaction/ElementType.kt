package screenaction

/**
 * The kinds of compose element a screen action can be: the name used as the key segment and the
 * action type a GestureListener carries. NONE is an element that is not interactive.
 */
enum class ElementType(val elementName: String, val actionType: Int) {
    NONE("View", 0),
    BUTTON("Button", 1),
    TEXT("Text", 2),
    EDIT_TEXT("EditText", 3),
    IMAGE("Image", 4),
    SWITCH("Switch", 5),
    RADIO_BUTTON("RadioButton", 6),
    SEEK_BAR("SeekBar", 7),
}
