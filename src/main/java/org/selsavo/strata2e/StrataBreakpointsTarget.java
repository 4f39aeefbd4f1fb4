/*
 * Toggles a JDI stratum line breakpoint on the Java type behind a text selection. The selection is
 * mapped to a member, the member to its type and its breakpoint resource. Then an existing stratum
 * breakpoint on that resource and line is deleted, or else a new one is created. Problems the user
 * can act on go to the editor's status line and still return an OK status. A missing resource
 * cancels, and a CoreException returns its own status. The toggle runs inside a job, so complain
 * posts its message back to the display thread.
 */
package org.selsavo.strata2e;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.core.IJavaStratumLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.ui.BreakpointUtils;
import org.eclipse.jdt.internal.debug.ui.actions.ToggleBreakpointAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.texteditor.ITextEditor;

@SuppressWarnings("restriction")
public class StrataBreakpointsTarget extends ToggleBreakpointAdapter {
    private final @NonNull ITextEditor editor;

    public StrataBreakpointsTarget(@NonNull ITextEditor editor) {
        this.editor = editor;
    }

    /**
     * Expects a one-based line. Cancellation is checked only once, before any work, so a cancel
     * that comes later does not stop the toggle.
     */
    protected IStatus toggleStrataBreakpoint(IProgressMonitor monitor, @NonNull IToggleBreakpointsTarget target, @NonNull IDocument document, @NonNull ITextSelection selection, int line) {
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        try {
            // A text selection goes through the inherited translateToMembers. If the result is
            // still not a structured selection, there is no member to anchor the breakpoint, so
            // the user gets a message.
            ISelection selectedStruct = selection instanceof IStructuredSelection ? selection : translateToMembers(this.editor, selection);
            if (!(selectedStruct instanceof IStructuredSelection)) {
                this.complain(Messages.ToggleStrataBreakpointAction_1);
                return Status.OK_STATUS;
            }

            // Only the first element is used, and it is cast to IMember.
            IMember member = (IMember) ((IStructuredSelection) selectedStruct).getFirstElement();
            IType type;
            // A selected type is its own target. For any other member, its declaring type is used.
            if (member.getElementType() == IJavaElement.TYPE) {
                type = (IType) member;
            } else {
                type = member.getDeclaringType();
            }
            if (type == null) {
                this.complain(Messages.ToggleStrataBreakpointAction_1);
                return Status.OK_STATUS;
            }

            // This resource receives the breakpoint marker and also supplies the source file name
            // used below.
            IResource resource = BreakpointUtils.getBreakpointResource(member);
            if (resource == null) {
                return Status.CANCEL_STATUS;
            }
            // An empty resource name could not form a source name or path, so the user is told
            // instead.
            if (resource.getName().isEmpty()) {
                this.complain(Messages.ToggleStrataBreakpointAction_2);
                return Status.OK_STATUS;
            }

            // A match on this resource and line turns the call into a removal, so repeated clicks
            // switch the breakpoint on and off.
            IJavaStratumLineBreakpoint breakpoint = this.strataBreakpointExists(resource, line);
            if (breakpoint != null) {
                deleteBreakpoint(breakpoint, this.editor, monitor);
            } else {
                Map<String, Object> attributes = new HashMap<>(10);
                BreakpointUtils.addJavaBreakpointAttributes(attributes, type);

                // For a type in package com.example.ui and a resource named Page.jsp, this gives
                // com/example/ui/Page.jsp. In the default package the element name is empty, which
                // gives /Page.jsp.
                String sourcePath = type.getPackageFragment().getElementName().replace('.', '/') + '/' + resource.getName();
                // The selection's offset and its offset plus length form the character range. The
                // hit count is 0, and register is true, so the breakpoint is added to the
                // breakpoint manager.
                JDIDebugModel.createStratumBreakpoint(resource, null, resource.getName(), sourcePath, null, line, selection.getOffset(), selection.getOffset() + selection.getLength(), 0, true, attributes);
            }
        } catch (CoreException e) {
            // The exception's status is returned, so the job reports the failure rather than
            // losing it.
            return e.getStatus();
        }
        return Status.OK_STATUS;
    }

    /**
     * Returns the first JDI stratum breakpoint whose marker still exists, has the Java stratum
     * line-breakpoint type and sits on resource at the one-based lineNumber. Returns null if there
     * is none.
     */
    protected @Nullable IJavaStratumLineBreakpoint strataBreakpointExists(@NonNull IResource resource, int lineNumber) throws CoreException {
        String modelId = JDIDebugModel.getPluginIdentifier();

        // Compared by equality with the marker's own type, so only markers of exactly this type
        // match.
        String markerType = "org.eclipse.jdt.debug.javaStratumLineBreakpointMarker"; //$NON-NLS-1$

        IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
        // A linear scan of every breakpoint in the JDI model. The first match wins, so if two
        // breakpoints share a line, each toggle removes only one of them.
        for (IBreakpoint breakpoint :  manager.getBreakpoints(modelId)) {
            if (!(breakpoint instanceof IJavaStratumLineBreakpoint)) {
                continue;
            }
            IJavaStratumLineBreakpoint strataBreakpoint = (IJavaStratumLineBreakpoint) breakpoint;

            IMarker marker = breakpoint.getMarker();
            // A breakpoint can outlive its marker. The exists() check runs before getType, which
            // throws for a marker that no longer exists.
            if (marker != null && marker.exists() && marker.getType().equals(markerType)) {
                if (strataBreakpoint.getLineNumber() == lineNumber && marker.getResource().equals(resource)) {
                    return strataBreakpoint;
                }
            }
        }
        return null;
    }

    /**
     * Runs the update asynchronously on the UI thread. Display.getCurrent is null off that thread,
     * so the default display is used instead. The message is shown as an error, and editors
     * without an IEditorStatusLine adapter drop it.
     */
    protected void complain(String about) {
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        display.asyncExec(() -> {
            IEditorStatusLine statusLine = this.editor.getAdapter(IEditorStatusLine.class);
            if (statusLine != null) {
                statusLine.setMessage(true, about, null);
            }
        });
    }
}
