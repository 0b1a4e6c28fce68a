package screenaction

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * The element kind of a compose semantics node, from its role first, then from what it can do
 * (edit text, set progress, click) and what it shows (text).
 */
internal object SemanticsTypeResolver {
    fun resolveActionType(config: SemanticsConfiguration): ElementType {
        when (config.getOrNull(SemanticsProperties.Role)) {
            Role.Button, Role.Tab -> return ElementType.BUTTON
            Role.Checkbox, Role.Switch -> return ElementType.SWITCH
            Role.RadioButton -> return ElementType.RADIO_BUTTON
            Role.Image -> return ElementType.IMAGE
            else -> Unit
        }
        return when {
            SemanticsActions.SetText in config || SemanticsProperties.EditableText in config -> ElementType.EDIT_TEXT
            SemanticsActions.SetProgress in config -> ElementType.SEEK_BAR
            SemanticsActions.OnClick in config -> ElementType.BUTTON
            SemanticsProperties.Text in config -> ElementType.TEXT
            else -> ElementType.NONE
        }
    }
}
