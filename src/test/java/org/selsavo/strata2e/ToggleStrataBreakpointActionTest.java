/*
 * Builds a Java project holding two classes of identical shape, then opens them in real Java
 * editors and drives the ruler's context menu through synthetic SWT events to check the stratum
 * line breakpoints the menu item makes. createProject runs once for all tests, and cleanUp closes
 * every editor and deletes every breakpoint so each test starts with none. toggle goes through
 * showItem to select the item, then pumps the display through waitFor until a job named like the
 * item reports done. waitFor reads Display.getCurrent, so these tests need the UI thread.
 */
package org.selsavo.strata2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IJavaStratumLineBreakpoint;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the ruler's context menu of real Java editors in the workbench, as a user does.
 */
public class ToggleStrataBreakpointActionTest {
    // Zero-based ruler lines: 0 package, 4 and 6 code in method m, 5 empty.
    private static final String SOURCE = "package a.b;\n\npublic class %s {\n    void m() {\n        int i = 0;\n\n        i++;\n    }\n}\n";

    /**
     * Shared by every test; set once by createProject and never replaced.
     */
    private static IJavaProject project;

    @BeforeAll
    static void createProject() throws CoreException {
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
        p.create(null);
        p.open(null);
        IProjectDescription description = p.getDescription();
        // Replaces the project's nature list with the Java nature alone, which JavaCore.create and
        // the classpath below build on.
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        p.setDescription(description, null);
        // Parents come before children, since each folder is created inside the one listed before
        // it.
        for (String folder : new String[] { "src", "src/a", "src/a/b" }) {
            p.getFolder(folder).create(true, true, null);
        }
        project = JavaCore.create(p);
        // With src as the only source root, src/a/b forms package a.b, matching SOURCE; the JRE
        // container lets the later test find java.lang.Object.
        project.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(p.getFullPath().append("src")),
                JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, null);
        for (String name : new String[] { "X", "Y" }) {
            // X and Y differ only in the class name, so the same line numbers hold for both.
            p.getFile("src/a/b/" + name + ".java").create(new ByteArrayInputStream(String.format(SOURCE, name).getBytes()), true, null);
        }
    }

    @AfterEach
    void cleanUp() throws CoreException {
        // false closes without asking to save.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
        IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
        // true also deletes the breakpoints' markers, so no breakpoint carries over to the next
        // test.
        manager.removeBreakpoints(manager.getBreakpoints(), true);
    }

    @Test
    void togglesAStratumBreakpointOnTheClickedLine() throws Exception {
        ITextEditor editor = open("X");
        toggle(editor, 4);

        List<IJavaStratumLineBreakpoint> breakpoints = breakpoints();
        assertEquals(1, breakpoints.size());
        IJavaStratumLineBreakpoint breakpoint = breakpoints.get(0);
        assertEquals(file("X"), breakpoint.getMarker().getResource());
        assertEquals(5, breakpoint.getLineNumber());
        assertEquals("X.java", breakpoint.getSourceName());
        // The source path is the file's path relative to the src root, not to the project.
        assertEquals("a/b/X.java", breakpoint.getSourcePath());
    }

    @Test
    void secondToggleOnALineRemovesOnlyItsBreakpoint() throws Exception {
        ITextEditor editor = open("X");
        toggle(editor, 4);
        toggle(editor, 6);
        toggle(editor, 4);

        List<IJavaStratumLineBreakpoint> breakpoints = breakpoints();
        assertEquals(1, breakpoints.size());
        assertEquals(7, breakpoints.get(0).getLineNumber());
    }

    @Test
    void itemIsEnabledOnACodeLineAndDisabledOnAnEmptyLine() throws Exception {
        ITextEditor editor = open("X");
        assertFalse(showItem(editor, 5).getEnabled());
        hideMenu(editor);
        assertTrue(showItem(editor, 4).getEnabled());
        hideMenu(editor);
    }

    @Test
    void complainsOnTheStatusLineWhenNoBreakpointCanBeMade() throws Exception {
        ITextEditor editor = open("X");
        toggle(editor, 0);
        waitFor(() -> shows(editor.getSite().getShell(), Messages.ToggleStrataBreakpointAction_1));

        // java.lang.Object from the JRE lies in no workspace file, so its resource has no name.
        IType object = project.findType("java.lang.Object");
        ITextEditor classFileEditor = (ITextEditor) JavaUI.openInEditor(object);
        ISourceRange equals = object.getMethod("equals", new String[] { "Ljava.lang.Object;" }).getSourceRange();
        IDocument document = classFileEditor.getDocumentProvider().getDocument(classFileEditor.getEditorInput());
        // getLineOfOffset is zero-based; the offset just past equals ends on its closing brace
        // line, and one less is the line before it.
        toggle(classFileEditor, document.getLineOfOffset(equals.getOffset() + equals.getLength()) - 1);
        waitFor(() -> shows(classFileEditor.getSite().getShell(), Messages.ToggleStrataBreakpointAction_2));

        // Neither toggle left a breakpoint behind.
        assertEquals(0, breakpoints().size());
    }

    @Test
    void eachEditorTogglesItsOwnFileAndClosingDisposesItsAction() throws Exception {
        List<IStatus> errors = new ArrayList<>();
        // Records only error statuses; the listener is attached just while editors close.
        ILogListener log = (status, plugin) -> {
            if (status.matches(IStatus.ERROR)) {
                errors.add(status);
            }
        };
        ListenerList<?> listeners = targetManagerListeners();
        // Taken before any editor opens, so the count after closing shows whether each action
        // removed its listener.
        int before = listeners.size();

        ITextEditor x = open("X");
        ITextEditor y = open("Y");
        toggle(x, 4);
        toggle(y, 6);
        List<IJavaStratumLineBreakpoint> breakpoints = breakpoints();
        assertEquals(2, breakpoints.size());
        for (IJavaStratumLineBreakpoint breakpoint : breakpoints) {
            boolean inX = breakpoint.getMarker().getResource().equals(file("X"));
            assertEquals(inX ? 5 : 7, breakpoint.getLineNumber());
            assertEquals(inX ? "a/b/X.java" : "a/b/Y.java", breakpoint.getSourcePath());
        }

        Platform.addLogListener(log);
        try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
            // The condition holds at once, so this only drains the events that closing queued.
            waitFor(() -> true);
        } finally {
            Platform.removeLogListener(log);
        }
        // Any error logged while disposing the actions fails the test here.
        assertEquals(List.of(), errors);
        assertEquals(before, listeners.size());
    }

    private static IFile file(String name) {
        return project.getProject().getFile("src/a/b/" + name + ".java");
    }

    private static ITextEditor open(String name) throws CoreException {
        // Opens the compilation unit for the file, so the editor is a Java editor with a ruler.
        return (ITextEditor) JavaUI.openInEditor(JavaCore.create(file(name)));
    }

    private static List<IJavaStratumLineBreakpoint> breakpoints() {
        List<IJavaStratumLineBreakpoint> result = new ArrayList<>();
        for (IBreakpoint breakpoint : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
            if (breakpoint instanceof IJavaStratumLineBreakpoint) {
                result.add((IJavaStratumLineBreakpoint) breakpoint);
            }
        }
        return result;
    }

    /** The listeners that the toggle-targets manager holds; each live action adds one. */
    private static ListenerList<?> targetManagerListeners() throws ReflectiveOperationException {
        Object manager = DebugUITools.getToggleBreakpointsTargetManager();
        // Reads a private field, spelled as it stands in the manager's class, because the listener
        // count has no public accessor.
        java.lang.reflect.Field field = manager.getClass().getDeclaredField("fChangedListners");
        field.setAccessible(true);
        return (ListenerList<?>) field.get(manager);
    }

    /** Right-clicks the ruler at a zero-based line, shows the ruler's context menu and returns the item. */
    private static MenuItem showItem(ITextEditor editor, int line) {
        // The text widget gives the pixel row of a line; adding 1 puts the click just inside the
        // line's top edge.
        StyledText text = (StyledText) editor.getAdapter(Control.class);
        Event click = new Event();
        // Button 3 is the right mouse button.
        click.button = 3;
        click.y = text.getLinePixel(line) + 1;
        Composite ruler = (Composite) editor.getAdapter(IVerticalRulerInfo.class).getControl();
        // The same event goes to every column of the ruler rather than one chosen column.
        for (Control column : ruler.getChildren()) {
            column.notifyListeners(SWT.MouseDown, click);
        }
        Menu menu = ruler.getMenu();
        // Firing SWT.Show runs the menu's show listeners without drawing it; the items are read
        // only after that.
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            // The item is found by its label, so a change to that message text must also hold in
            // this lookup.
            if (Messages.ToggleStrataBreakpointAction_0.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no ruler menu item " + Messages.ToggleStrataBreakpointAction_0);
    }

    private static void hideMenu(ITextEditor editor) {
        editor.getAdapter(IVerticalRulerInfo.class).getControl().getMenu().notifyListeners(SWT.Hide, new Event());
    }

    /** Chooses the item at a line and waits until the toggle job is done. */
    private static void toggle(ITextEditor editor, int line) throws InterruptedException {
        // A one-element array, because the anonymous listener can write to it but not to a local
        // variable.
        boolean[] done = { false };
        IJobChangeListener listener = new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // Jobs of other names are ignored, so only the toggle's own job ends the wait.
                if (Messages.ToggleStrataBreakpointAction_0.equals(event.getJob().getName())) {
                    done[0] = true;
                }
            }
        };
        // Registered before the selection, so a job that finishes at once is not missed.
        Job.getJobManager().addJobChangeListener(listener);
        try {
            MenuItem item = showItem(editor, line);
            // Toggling on a disabled item would not start the job, and the wait would only time
            // out.
            assertTrue(item.getEnabled());
            item.notifyListeners(SWT.Selection, new Event());
            hideMenu(editor);
            waitFor(() -> done[0]);
        } finally {
            Job.getJobManager().removeJobChangeListener(listener);
        }
    }

    /**
     * Walks the widget tree depth-first for a CLabel whose text equals the message exactly; the
     * status line's label is found this way.
     */
    private static boolean shows(Control control, String message) {
        if (control instanceof CLabel && message.equals(((CLabel) control).getText())) {
            return true;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                if (shows(child, message)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Dispatches the display's events until the condition holds, then the events still queued. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Display display = Display.getCurrent();
        // Fails after 30 seconds instead of hanging the run.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // readAndDispatch returns false when no event is waiting; the 10 ms sleep keeps the
            // loop from spinning while a job runs.
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        while (display.readAndDispatch()) {
            // Runs what the job posted to the display.
        }
    }
}
