/*
 * Drives the calculator fragment inside a started main activity under Robolectric. It plays the
 * editor page by calling the fragment's bridge methods directly, and it checks what Java sent back
 * by reading the WebView's last evaluated script. Each test gets a fresh activity from start,
 * feeds formulas through pageEdits, then inspects method buttons, started intents, toasts, the
 * clipboard and the history table. The waiting helpers poll with waitFor instead of assuming
 * timing, because buttons, results and history rows arrive asynchronously after an edit.
 */
package com.youdao.calculator.fragments;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.WrappedVerticalViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.youdao.calculator.fragments.PageTestSupport.idle;
import static com.youdao.calculator.fragments.PageTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3, 4, 5 and 7: the calculator page inside MainActivity. Robolectric's WebView runs no
 * script, so the tests play the editor page through the fragment's __Symja bridge methods and
 * read what Java asked of the page from the WebView's last evaluated script.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorPageTest {

    /**
     * Set afresh before every test; the fragment and editor are looked up from this activity, so
     * all three belong to the same instance.
     */
    private MainActivity main;
    private CalculatorFragment frag;
    private CustomWebView editor;

    @Before
    public void start() throws Exception {
        // Both lookups below take the started activity, so startMain must run first.
        main = PageTestSupport.startMain();
        frag = PageTestSupport.calculator(main);
        editor = PageTestSupport.editor(main);
    }

    /**
     * Returns only the most recent script, so each assertion must follow its action with no other
     * editor call in between. A dropped key leaves the previous value in place, and the too-fast
     * check relies on that.
     */
    private String lastJs() {
        return shadowOf(editor).getLastEvaluatedJavascript();
    }

    /**
     * The page reports an edit as it does after every key: notifyEdit, setFormula. The old buttons
     * are taken down first, so methodButtons waits for this edit's parse to end.
     */
    private void pageEdits(String formula, String latex) {
        ((ViewGroup) frag.getView().findViewById(R.id.calculator_ops)).removeAllViews();
        // After this call and setFormula, idle runs the main-thread work they posted; the result
        // and buttons may still come later, which callers poll for.
        frag.notifyEdit();
        frag.setFormula(formula, latex);
        idle();
    }

    /**
     * Polls until exactly count buttons exist, so the caller must know how many methods the
     * formula offers, and a wrong count never satisfies the wait. Every child is cast to Button,
     * so any other kind of child would throw ClassCastException.
     */
    private List<Button> methodButtons(int count) throws Exception {
        final ViewGroup ops = (ViewGroup) frag.getView().findViewById(R.id.calculator_ops);
        // Copied into a final local so the anonymous Callable can read it.
        final int n = count;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ops.getChildCount() == n;
            }
        });
        List<Button> list = new ArrayList<>();
        for (int i = 0; i < ops.getChildCount(); i++) list.add((Button) ops.getChildAt(i));
        return list;
    }

    /**
     * Matches the visible label exactly and returns the first match; a missing label fails the
     * test with an AssertionError that names it.
     */
    private static Button button(List<Button> buttons, String label) {
        for (Button b : buttons) if (b.getText().toString().equals(label)) return b;
        throw new AssertionError("no button " + label);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a found intent is kept in the list;
     * the wait ends on the first one found.
     */
    private Intent clickAndWaitForActivity(Button b) throws Exception {
        final List<Intent> started = new ArrayList<>();
        b.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(main).getNextStartedActivity();
                if (i != null) started.add(i);
                return !started.isEmpty();
            }
        });
        return started.get(0);
    }

    /**
     * The reset comes before the click so a toast left by earlier steps cannot end the wait.
     */
    private String toastAfterClick(Button b) throws Exception {
        ShadowToast.reset();
        b.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** Rows of the calculator history table, oldest first, as "type|latex|result". */
    private List<String> history() {
        List<String> rows = new ArrayList<>();
        // Reads the table directly through the app's database helper, ordered by id so the list
        // runs oldest first. A SQL null in latex or result comes back as a Java null and prints as
        // the text null.
        Cursor c = HistoryDbHelper.getInstance(main).getReadableDatabase()
                .rawQuery("select type, latex, result from supercalc order by id", null);
        while (c.moveToNext()) rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2));
        c.close();
        return rows;
    }

    /**
     * Polls because rows are written asynchronously; the row must match the whole
     * type|latex|result text exactly.
     */
    private void waitForHistory(final String row) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return history().contains(row);
            }
        });
    }

    /**
     * Pager children are either grids or containers; for a container its last child is taken as
     * the grid, so the grid must stay last there.
     */
    private List<GridView> keyGrids() {
        List<GridView> grids = new ArrayList<>();
        ViewGroup pager = (ViewGroup) frag.getView().findViewById(R.id.view_pager_keyboard);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (!(v instanceof GridView)) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
            grids.add((GridView) v);
        }
        return grids;
    }

    @Test
    public void keysReachTheEditorAndTabsSwitchPages() throws Exception {
        // The keyboard has four pages, and the first has 24 keys.
        List<GridView> grids = keyGrids();
        assertEquals(4, grids.size());
        assertEquals(24, grids.get(0).getAdapter().getCount());

        // Positions index each grid's adapter: position 0 of the first page sends 7, position 12
        // of the third sends sin, and positions 4 and 5 of the first send ( and ).
        grids.get(0).performItemClick(null, 0, 0);
        idle();
        assertEquals("window.__Editor.handleClick(\"7\")", lastJs());

        View keyboard = frag.getView().findViewById(R.id.math_keyboard);
        keyboard.findViewWithTag("backspace").performClick();
        assertEquals("window.__Editor.handleClick(\"backspace\")", lastJs());

        // a tab shows its page and marks itself
        WrappedVerticalViewPager pager = (WrappedVerticalViewPager) keyboard.findViewById(R.id.view_pager_keyboard);
        ImageButton tab3 = (ImageButton) keyboard.findViewById(R.id.keyboard_bookdart3);
        tab3.performClick();
        idle();
        // The third tab, index 2, scrolls the custom vertical pager to that page's offset, and its
        // drawable switches to the pressed resource.
        assertEquals(pager.getCurrentItemY(2), pager.getCustomScrollY());
        assertEquals(R.drawable.ic_keyboard_book3_pressed, shadowOf(tab3.getDrawable()).getCreatedFromResId());

        // a key from a later page goes to the editor, and the keyboard returns to the first page
        grids.get(2).performItemClick(null, 12, 12);
        idle();
        assertEquals("window.__Editor.handleClick(\"sin\")", lastJs());
        // After a key from a later page, the scroll offset is back at zero, the first page.
        assertEquals(0, pager.getCustomScrollY());

        // "(" then ")" without any answer from the page is too fast: a toast, and ")" is dropped
        grids.get(0).performItemClick(null, 4, 4);
        idle();
        assertEquals("window.__Editor.handleClick(\"(\")", lastJs());
        // Only about 20 ms pass and the page never answers the first key, so the fragment treats
        // the next key as too fast.
        Thread.sleep(20);
        grids.get(0).performItemClick(null, 5, 5);
        idle();
        // The last script is still the ( call, which shows that ) never reached the editor.
        assertEquals("window.__Editor.handleClick(\"(\")", lastJs());
        assertEquals(main.getString(R.string.toast_too_fast_keyboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticResultIsShownAndRecorded() throws Exception {
        // The automatic result joins its exact and numeric parts with $$. Here 5/12 - 1/8 = 10/24
        // - 3/24 = 7/24 ≈ 0.2917, so only the leading digits are checked.
        pageEdits("((5)/(12))-((1)/(8))", "\\frac{5}{12}-\\frac{1}{8}");
        String res = frag.getResult();
        assertTrue(res, res.startsWith("= \\frac{7}{24}$$= 0.29"));
        // The history row stores the same result with the $$ separators removed.
        waitForHistory("5|\\frac{5}{12}-\\frac{1}{8}|" + res.replace("$$", ""));

        // arc functions also in degrees, minutes and seconds
        pageEdits("arcsin(((1)/(2)))", "\\arcsin(\\frac{1}{2})");
        res = frag.getResult();
        // arcsin(1/2) is 30 degrees, so the degree form reads 30°0′0″ in LaTeX.
        assertTrue(res, res.contains("= {30}^\\circ{0}^\\prime{0}^\\pprime$$"));

        // with a variable there is no automatic result and nothing is recorded
        int rows = history().size();
        pageEdits("x^(2)+2*x", "x^{2}+2x");
        // An empty string means no automatic result was produced.
        assertEquals("", frag.getResult());
        assertEquals(rows, history().size());
    }

    @Test
    public void methodButtonOpensTheResultScreenAndIsRecorded() throws Exception {
        // The page sends == for an equation while the LaTeX uses a single =. This formula offers
        // exactly one method button.
        pageEdits("x^(2)+2*x+1==0", "x^{2}+2x+1=0");
        Intent intent = clickAndWaitForActivity(button(methodButtons(1), "求解方程"));

        assertEquals(CalculatorResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("求解方程", intent.getStringExtra("method_label"));
        // The engine command adds the variable x to the formula. x^2+2x+1 = (x+1)^2, so the only
        // root is x = -1.
        assertEquals("Solve(x^(2)+2*x+1==0,x)", intent.getStringExtra("symja_format"));
        assertEquals("x^{2}+2x+1=0", intent.getStringExtra("latex_formula"));
        assertTrue(intent.getStringExtra("mResult"), intent.getStringExtra("mResult").contains("x= -1"));
        assertEquals(main.getString(R.string.tip_solveX2), intent.getStringExtra("extratip"));
        // For this equation the result screen gets the new button disabled and a process to show.
        assertFalse(intent.getBooleanExtra("btn_new_enable", true));
        assertTrue(intent.getBooleanExtra("has_process", false));
        // A method run is recorded with a null result column, unlike the automatic results.
        waitForHistory("21|x^{2}+2x+1=0|null");
    }

    /**
     * Counts live threads by exact name, so it sees the parse threads of every activity in the
     * process, not just this test's.
     */
    private static int parseThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("methodParseThread")) n++;
        return n;
    }

    @Test
    public void closingThePageEndsItsParseThread() throws Exception {
        // Counted before the second activity is built, because the first activity's thread already
        // exists; setup must add exactly one more.
        final int before = parseThreads();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(before + 1, parseThreads());
        // Destroying the second activity must end its thread. The wait polls because the thread
        // may finish after destroy returns.
        second.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return parseThreads() == before;
            }
        });
    }

    @Test
    public void drawOpensTheGraphAndFailuresToast() throws Exception {
        // y == x^2 offers two methods, and one of them is drawing.
        pageEdits("y==x^(2)", "y=x^{2}");
        Intent intent = clickAndWaitForActivity(button(methodButtons(2), "绘制图像"));
        assertEquals(CalculatorGraphActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("y=x^{2}", intent.getStringExtra("latex_formula"));

        // integration runs on the app's small-stack pool
        pageEdits("sin(x)", "\\sin(x)");
        intent = clickAndWaitForActivity(button(methodButtons(3), "积分"));
        assertTrue(intent.getStringExtra("mResult"), intent.getStringExtra("mResult").contains("\\cos"));

        // an integral the engine cannot do gives an error toast and no result screen
        pageEdits("x^(x)", "x^{x}");
        // x^x has no elementary antiderivative, so either of two error toasts is accepted.
        String toast = toastAfterClick(button(methodButtons(3), "积分"));
        assertTrue(toast, toast.equals(main.getString(R.string.toast_result_error))
                || toast.equals(main.getString(R.string.toast_nintegrate_error)));
        // This null also relies on the earlier intents already having been taken by
        // clickAndWaitForActivity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // The failed method is still recorded, with a null result.
        waitForHistory("10|x^{x}|null");
    }

    @Test
    public void resultScreenShowsTheResultAndItsButtonsActOnTheCalculator() throws Exception {
        pageEdits("x^(2)-1", "x^{2}-1");
        // x^2 - 1 offers five methods.
        Intent intent = clickAndWaitForActivity(button(methodButtons(5), "多项式分解"));
        // Unlike the equation case, this result enables the new button.
        assertTrue(intent.getBooleanExtra("btn_new_enable", false));
        String result = intent.getStringExtra("mResult");

        // the result page loads, is handed the result, and answers with its height
        CalculatorResultActivity screen = Robolectric.buildActivity(CalculatorResultActivity.class, intent)
                .setup().get();
        // The result page's WebView is the first child of its container. onPageFinished is called
        // by hand because no page loads under the test runner.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.fl_content_webview)).getChildAt(0);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.__Result.setResult(\"x^{2}-1\",\"多项式分解"));
        // x^2 - 1 = (x - 1)(x + 1), which the engine writes as the factors -1 + x and 1 + x.
        assertTrue(js, js.contains("-1 + x") && js.contains("1 + x"));
        assertEquals(View.INVISIBLE, page.getVisibility());
        // Plays the page's answer with a height of 120; once the posted work runs, the WebView
        // becomes visible.
        screen.dismissLoadingDialog(120);
        idle();
        assertEquals(View.VISIBLE, page.getVisibility());

        // "new" loads the result into the editor
        screen.findViewById(R.id.btn_new).performClick();
        // The screen hands back a command code and the formula, and code 3 with that formula leads
        // the calculator to set the editor to it.
        Intent back = shadowOf(screen).getResultIntent();
        assertEquals(3, back.getIntExtra("back_cmd", 0));
        assertEquals(result, back.getStringExtra("back_formula"));
        // The result goes to the main activity, which passes it on to the fragment.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, back);
        idle();
        // Backslashes are doubled when the formula is quoted into the script.
        assertEquals("window.__Editor.setFormula(\"" + result.replace("\\", "\\\\") + "\")", lastJs());

        // "clear" empties the editor
        frag.onActivityResult(1024, Activity.RESULT_OK, new Intent().putExtra("back_cmd", 1));
        assertEquals("window.__Editor.handleClick(\"clear\")", lastJs());
    }

    @Test
    public void examplesUndoRedoAndHistoryShortcut() throws Exception {
        // An empty formula makes the example pager appear, and the wait polls for it.
        pageEdits("", "");
        final View examples = frag.getView().findViewById(R.id.view_empty_container);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return examples.getVisibility() == View.VISIBLE;
            }
        });
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) examples.findViewById(R.id.view_empty);
        // Page 3 is selected without animation. Children are then matched by drawable, since a
        // ViewPager's child order need not follow page order; if none matches, third stays null
        // and the click throws.
        pager.setCurrentItem(3, false);
        idle();
        ImageView third = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView v = (ImageView) pager.getChildAt(i);
            if (shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.ic_emptytip_2) third = v;
        }
        third.performClick();
        // The example formula is the integral of x from 0 to 1, with its backslashes escaped
        // inside the script.
        assertEquals("window.__Editor.setFormula(\"\\\\int_{0}^{1}{x}d{x}\")", lastJs());

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_actionbar);
        // Undo, redo and history are toolbar action views, so their views are clicked rather than
        // the menu items.
        toolbar.getMenu().findItem(R.id.action_undo).getActionView().performClick();
        assertEquals("window.__Editor.handleClick(\"undo\")", lastJs());
        toolbar.getMenu().findItem(R.id.action_redo).getActionView().performClick();
        assertEquals("window.__Editor.handleClick(\"redo\")", lastJs());
        toolbar.getMenu().findItem(R.id.action_history).getActionView().performClick();
        idle();
        // Fragments are tagged with the string form of their navigation id.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_history)).isVisible());

        // The calculator is shown again before the example link is tried.
        main.onNavItemSelected(R.id.nav_calculator);
        idle();
        frag.getView().findViewById(R.id.tv_example).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_tutorial)).isVisible());
    }

    @Test
    public void copyReuseAndNumericResultOnTheKeyboard() throws Exception {
        pageEdits("((5)/(12))-((1)/(8))", "\\frac{5}{12}-\\frac{1}{8}");

        // Copying sets the primary clip and also shows a confirmation toast.
        frag.copyToClipboard("7/24");
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("7/24", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.result_clipboard), ShadowToast.getTextOfLatestToast());

        // reusing a result records the formula it came from
        frag.onSetResult("\\frac{7}{24}");
        waitForHistory("0|\\frac{5}{12}-\\frac{1}{8}|null");

        // the numeric result sits on the keyboard's clipboard key; a tap inserts it in the editor
        frag.copyNumericResult("0.2917", "0.2917");
        idle();
        TextView clip = (TextView) frag.getView().findViewById(R.id.tv_keyclipboard);
        assertEquals("0.2917", clip.getText().toString());
        clip.performClick();
        assertEquals("window.__Editor.setCopyResult(\"0.2917\")", lastJs());
    }
}
