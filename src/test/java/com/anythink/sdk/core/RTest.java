/*
 * Robolectric tests that walk each nested class of R by reflection and check every field against
 * the app's Resources. The shared helper each first asserts that a field's id maps back to the
 * package, the type and the field's name, then hands the name and id to a per-type check. Those
 * checks load the resource in a way that fits its type: reading text, a colour or a size, loading
 * a drawable, inflating a layout, looking up an id, or applying a style to a theme.
 */
package com.anythink.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every name that R gives resolves at R's id, in the package linked by aapt, to a working resource. */
@RunWith(RobolectricTestRunner.class)
public class RTest {

    private static final String PACKAGE = "com.anythink.sdk.core";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /** Calls check with each field of R's class for the type, after asserting its id resolves to that type and name. */
    private void each(Class<?> type, BiConsumer<String, Integer> check) {
        Field[] fields = type.getFields();
        // An empty type class fails here rather than passing with nothing checked, and this also
        // keeps Collections.max in the package test from meeting an empty set.
        assertTrue(type.getSimpleName(), fields.length > 0);
        for (Field field : fields) {
            int id;
            try {
                // R's fields are static, so they are read with a null receiver.
                id = field.getInt(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            String name = field.getName();
            // The expected form is package, colon, type, slash, field name, as in
            // com.anythink.sdk.core:color/x for a field x of R.color.
            assertEquals(PACKAGE + ":" + type.getSimpleName() + "/" + name, resources.getResourceName(id));
            check.accept(name, id);
        }
    }

    /** aapt linked every name of R at R's id, and no resource beside them in R's types. */
    @Test
    public void linkedPackageHoldsRAndNothingElse() {
        for (Class<?> type : R.class.getClasses()) {
            Set<Integer> ids = new HashSet<>();
            each(type, (name, id) -> ids.add(id));
            int last = Collections.max(ids);
            // The mask keeps the package and type bytes and clears the entry index. For a highest
            // id of 0x7f0a0012 this scans 0x7f0a0000 through 0x7f0a0052, so any named resource of
            // that type outside R fails. Gaps throw NotFoundException and are skipped.
            for (int id = last & 0xffff0000; id <= last + 64; id++) {
                try {
                    assertTrue(resources.getResourceName(id) + " is not in R", ids.contains(id));
                } catch (Resources.NotFoundException absent) {
                    // no resource at this id
                }
            }
        }
    }

    @Test
    public void stringsGiveText() {
        each(R.string.class, (name, id) -> assertFalse(name, resources.getString(id).isEmpty()));
    }

    @Test
    public void coloursGiveTheirColour() {
        // Only names ending in an underscore and six or eight hex digits are compared. A suffix of
        // _ff0000 must give 0xFFFF0000. Any other colour only has to load.
        Pattern hex = Pattern.compile("_(\\p{XDigit}{6}|\\p{XDigit}{8})$");
        each(R.color.class, (name, id) -> {
            int colour = resources.getColor(id, null);
            Matcher m = hex.matcher(name);
            if (m.find()) {
                assertEquals(name, Color.parseColor("#" + m.group(1)), colour);
            }
        });
    }

    @Test
    public void dimensGiveASize() {
        // A dimension of zero or less fails.
        each(R.dimen.class, (name, id) -> assertTrue(name, resources.getDimension(id) > 0));
    }

    @Test
    public void drawablesLoad() {
        each(R.drawable.class, (name, id) -> assertNotNull(name, resources.getDrawable(id, null)));
    }

    @Test
    public void layoutsInflate() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing a parent without attaching it lets the root's layout params be built from
        // FrameLayout.
        each(R.layout.class, (name, id) -> assertNotNull(name, inflater.inflate(id, new FrameLayout(context), false)));
    }

    @Test
    public void idsAreIdsOfThePackage() {
        // getIdentifier returns 0 when no id has that name, which can never equal a real id.
        each(R.id.class, (name, id) -> assertEquals(name, (int) id, resources.getIdentifier(name, "id", PACKAGE)));
    }

    /** Each style applies to a theme, and the words of its name hold there: later words win. */
    @Test
    public void stylesApplyWhatTheirNamesState() {
        // Insertion order decides which word wins. For a name containing both dialog and
        // full_screen, windowIsFloating is first set to true and then overwritten to false.
        Map<String, int[][]> rules = new LinkedHashMap<>();
        rules.put("dialog", new int[][] {{android.R.attr.windowIsFloating, 1}});
        rules.put("full_screen", new int[][] {{android.R.attr.windowFullscreen, 1}, {android.R.attr.windowIsFloating, 0}});
        rules.put("translucent", new int[][] {{android.R.attr.windowIsTranslucent, 1}});
        rules.put("single_line", new int[][] {{android.R.attr.singleLine, 1}});
        rules.put("nofontpadding", new int[][] {{android.R.attr.includeFontPadding, 0}});
        Set<String> used = new HashSet<>();
        each(R.style.class, (name, id) -> {
            // Each style gets a fresh theme, so no attributes carry over from earlier styles.
            Resources.Theme theme = resources.newTheme();
            theme.applyStyle(id, true);
            Map<Integer, Boolean> expected = new LinkedHashMap<>();
            rules.forEach((word, items) -> {
                // This is a substring match, so a word can sit anywhere in the name.
                if (name.contains(word)) {
                    used.add(word);
                    for (int[] item : items) {
                        expected.put(item[0], item[1] == 1);
                    }
                }
            });
            expected.forEach((attr, value) -> {
                TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
                try {
                    // a missing item reads as the default, !value, and fails
                    assertEquals(name + " " + resources.getResourceEntryName(attr), value, values.getBoolean(0, !value));
                } finally {
                    values.recycle();
                }
            });
        });
        // Every rule word must match at least one style, so a rule that matches none fails here.
        assertEquals(rules.keySet(), used);
    }
}
