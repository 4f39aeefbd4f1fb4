/*
 * A ruler action that toggles a stratum breakpoint on the line last clicked in the editor's ruler.
 * act does the work shared by enabling and running: it finds the document and line, builds a text
 * selection on that line, and asks the debug UI's toggle-target manager whether line breakpoints
 * can be toggled there. update calls act with actuallyToggle false. run calls it with true, which
 * schedules a system job that gives the one-based line to a new StrataBreakpointsTarget. The
 * constructor registers with the manager so that enablement refreshes when targets change, and
 * dispose must be called to unregister.
 */
package org.selsavo.strata2e;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetManagerListener;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

public class ToggleStrataBreakpointAction extends Action implements IUpdate {
    /**
     * Kept in a field so that dispose removes the same instance it added. A second method
     * reference would be a different object.
     */
    private final @NonNull IToggleBreakpointsTargetManagerListener changedListener = this::update;
    private final @NonNull ITextEditor editor;

    private final @NonNull IVerticalRulerInfo rulerInfo;

    public ToggleStrataBreakpointAction(@NonNull ITextEditor editor, @NonNull IVerticalRulerInfo rulerInfo) {
        super(Messages.ToggleStrataBreakpointAction_0);

        this.editor = editor;
        this.rulerInfo = rulerInfo;

        DebugUITools.getToggleBreakpointsTargetManager().addChangedListener(this.changedListener);
    }

    /**
     * Uses the document provider's document for the current input, and falls back to an IDocument
     * adapter when the editor has no provider.
     */
    protected @Nullable IDocument getDocument() {
        IDocumentProvider provider = this.editor.getDocumentProvider();
        if (provider != null) {
            return provider.getDocument(this.editor.getEditorInput());
        }

        return this.editor.getAdapter(IDocument.class);
    }

    protected boolean act(@Nullable Event event, boolean actuallyToggle) {
        IDocument document = this.getDocument();
        if (document == null) {
            return false;
        }

        // Zero-based. A negative value is treated as no usable click.
        int line = this.rulerInfo.getLineOfLastMouseButtonActivity();
        if (line < 0) {
            return false;
        }

        ISelectionProvider provider = this.editor.getSite().getSelectionProvider();
        ISelection selection = provider == null ? null : provider.getSelection();
        if (!(selection instanceof ITextSelection textSelection && textSelection.getStartLine() == line && textSelection.getEndLine() == line)) {
            IRegion lineRegion;
            try {
                lineRegion = document.getLineInformation(line);
                if (lineRegion.getLength() == 0) {
                    return false;
                }
            } catch (BadLocationException e) {
                // The document was shortened since the click, so the line is gone.
                return false;
            }

            selection = new TextSelection(document, lineRegion.getOffset(), 0);
        }

        IToggleBreakpointsTarget target = DebugUITools.getToggleBreakpointsTargetManager().getToggleBreakpointsTarget(this.editor, selection);
        if (target != null && target.canToggleLineBreakpoints(this.editor, selection)) {
            // For an enablement check the method stops here, so update never schedules a job.
            if (!actuallyToggle) {
                return true;
            }

            // Either way the selection above is a text selection, so this cast holds.
            final ITextSelection toggleSelection = (ITextSelection) selection;
            // Ruler lines are zero-based, breakpoint lines are one-based
            Job job = Job.createSystem(Messages.ToggleStrataBreakpointAction_0, (monitor) -> {
                 return new StrataBreakpointsTarget(this.editor).toggleStrataBreakpoint(monitor, target, document, toggleSelection, line + 1);
            });
            // INTERACTIVE priority lets the toggle run ahead of longer background jobs.
            job.setPriority(Job.INTERACTIVE);
            job.schedule();

            return true;
        }
        return false;
    }

    protected void dispose() {
        DebugUITools.getToggleBreakpointsTargetManager().removeChangedListener(this.changedListener);
    }

    @Override
    public void run() {
        this.act(null, true);
    }

    @Override
    public void runWithEvent(Event event) {
        this.act(event, true);
    }

    @Override
    public void update() {
        // Enabled only when a toggle target would accept a line breakpoint at the last clicked
        // line.
        this.setEnabled(this.act(null, false));
    }
}
