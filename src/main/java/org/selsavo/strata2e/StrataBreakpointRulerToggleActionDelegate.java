/*
 * Connects an editor's vertical ruler to a ToggleStrataBreakpointAction. The inherited ruler
 * delegate asks createAction for the action. This class keeps at most one live action and disposes
 * the old one when a new one is made, when the editor changes or when the delegate is disposed.
 * Ruler events go to that action.
 */
package org.selsavo.strata2e;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class StrataBreakpointRulerToggleActionDelegate extends AbstractRulerActionDelegate {
    private @Nullable ToggleStrataBreakpointAction action;
    private IEditorPart editor;

    @Override
    protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
        // The superclass creates a new action on every setActiveEditor, even for the same editor,
        // so the action it replaces is disposed here.
        if (this.action != null) {
            this.action.dispose();
        }
        this.action = new ToggleStrataBreakpointAction(Objects.requireNonNull(editor), Objects.requireNonNull(rulerInfo));
        this.editor = editor;
        return this.action;
    }

    @Override
    public void setActiveEditor(IAction callerAction, IEditorPart targetEditor) {
        // Editors are compared by identity. On a switch the old action is dropped before the
        // superclass builds one for the new editor, so the old action's listener on the
        // toggle-target manager is removed.
        if (this.editor != targetEditor) {
            if (this.action != null) {
                this.action.dispose();
                this.action = null;
            }
            this.editor = targetEditor;
        }

        super.setActiveEditor(callerAction, targetEditor);
    }

    @Override
    public void dispose() {
        if (this.action != null) {
            this.action.dispose();
        }
        this.action = null;
        this.editor = null;
    }

    @Override
    public void runWithEvent(IAction action, Event event) {
        // Does nothing before createAction has run, or after dispose or an editor switch has
        // cleared the action.
        if (this.action != null) {
            this.action.runWithEvent(event);
        }
    }
}
