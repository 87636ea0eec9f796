/*
 * Checks LaunchItem on its own, using the base class's app context and its speech recorder, whose
 * texts list holds every spoken line in order. It covers three things: how an activity name is
 * completed from the package, what plain items and folders speak, and which missing packages get a
 * spoken install offer instead of an exception. It also checks that LaunchData survives a JSON
 * round trip with fastjson. The launch test depends on Robolectric's activity checking to make a
 * missing app visible as ActivityNotFoundException.
 */
package com.elvator.desktop.bean;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageInfo;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.elvator.desktop.LauncherTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LaunchItemTest extends LauncherTestBase {

    @Test
    public void shortActivityNamesAreExpandedAndItemsSpeakTheirName() {
        // A leading dot means relative: ".Main" in com.x becomes com.x.Main, while an already full
        // name such as org.y.Main is kept as is.
        assertEquals("com.x.Main", new LaunchItem("n", "com.x", ".Main").getActivityClassName());
        assertEquals("org.y.Main", new LaunchItem("n", "com.x", "org.y.Main").getActivityClassName());
        LaunchItem app = new LaunchItem("音乐", "com.elvator.music", ".MusicList");
        assertEquals("音乐", app.getSpeakText());
        // A folder speaks its name plus the child count, here 1. With a null child list (the cast
        // picks the folder constructor) it speaks only the name.
        assertEquals("工具 文件夹，1个应用", new LaunchItem("工具", Collections.singletonList(app)).getSpeakText());
        assertEquals("工具", new LaunchItem("工具", (List<LaunchItem>) null).getSpeakText());
    }

    /** Only the maker's package pattern gets the install offer; others throw. */
    @Test
    public void missingMakerAppsAreOfferedForInstallOthersThrow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With checking on, startActivity for an intent that resolves to nothing throws
        // ActivityNotFoundException; that is how launch finds an app missing.
        shadowOf(app).checkActivities(true);
        // Each of these packages counts as the maker's, so launch catches the failure and speaks
        // the install offer, which becomes the last spoken line.
        for (String pkg : new String[]{"cn.dmrjkj.ss", "com.dm.x", "com.elvator.browser", "com.dmrjkj.a.b"}) {
            new LaunchItem("某应用", pkg, ".Main").launch(activity);
            assertTrue(pkg, last().startsWith("您尚未安装某应用, 您可以选择现在直接下载安装"));
        }
        // None of these match, so the exception reaches the caller; fail runs only if launch
        // returned normally.
        for (String pkg : new String[]{"com.dmx.a", "org.elvator.a", "com.elvator", "cn.dm."}) {
            try {
                new LaunchItem("某应用", pkg, ".Main").launch(activity);
                fail(pkg);
            } catch (ActivityNotFoundException expected) {
            }
        }
        // named by appName, or as the phoneapp / the toolbox that replaced the tool
        new LaunchItem("示例通讯", "拨号", "com.elvator.phonepackage", ".PhoneCallActivity", 0).launch(activity);
        // The offer names the item by its appName (first argument), not by its display name.
        assertTrue(last().startsWith("您尚未安装示例通讯,"));
        new LaunchItem("远程协助", "com.elvator.phoneapp", "com.elvator.remoteassistance.MainActivity").launch(activity);
        // With no phoneapp installed, an item pointing into phoneapp gets an offer naming a
        // different app, not the item.
        assertTrue(last().startsWith("您尚未安装") && last().contains("安卓,"));
        PackageInfo phoneapp = new PackageInfo();
        phoneapp.packageName = "com.elvator.phoneapp";
        // With phoneapp installed at 4349, the music item's offer asks for a new version of the
        // toolbox rather than the item's own app.
        phoneapp.setLongVersionCode(4349);
        shadowOf(app.getPackageManager()).installPackage(phoneapp);
        new LaunchItem("音乐", "com.elvator.music", ".MusicList").launch(activity);
        assertTrue(last().startsWith("您尚未安装新版") && last().contains("工具箱,"));

        // Checking is turned off and the queue of started activities drained, so the next started
        // activity can only come from the dialog's OK button.
        shadowOf(app).checkActivities(false);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        ArrayList<View> ok = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        // Confirming the offer opens the market details page for the toolbox package.
        assertEquals("market://details?id=com.elvator.toolbox", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * The most recent spoken line; throws IndexOutOfBoundsException if nothing was spoken.
     */
    private String last() {
        return speech.texts.get(speech.texts.size() - 1);
    }

    /** As launchDB.json stores them: every kind kept, derived values left out. */
    @Test
    public void jsonRoundTripKeepsItemsAsLaunchDbStoresThem() {
        LaunchItem phone = new LaunchItem("示例通讯", "拨号", "com.elvator.phonepackage", ".PhoneCallActivity", 0);
        LaunchItem file = new LaunchItem(new File("/sdcard/书/a.txt"));
        LaunchItem folder = new LaunchItem("工具", new ArrayList<>(Arrays.asList(phone, file)));
        LaunchItem shortcut = new LaunchItem("打车", "com.x.taxi", "aWNvbg==", "{\"userHandle\":0}");
        LaunchData data = new LaunchData();
        data.setLaunchPages(Collections.singletonList(Arrays.asList(folder, shortcut)));
        data.setSubLaunchItems(Collections.singletonList(phone));
        data.setSubLaunchItemsChanged(true);
        String json = JSON.toJSONString(data);
        // Values the code derives (speak text, drawable, page count) must not be written out.
        assertFalse(json.contains("speakText") || json.contains("drawableId") || json.contains("pageCount"));

        LaunchData back = JSON.parseObject(json, LaunchData.class);
        // Writing the parsed object again gives the identical string, so no stored field is lost
        // or reordered.
        assertEquals(json, JSON.toJSONString(back));
        assertTrue(back.isSubLaunchItemsChanged());
        LaunchItem f = back.getLaunchItems(0).get(0), p = f.getLaunchItems().get(0), s = back.getLaunchItems(0).get(1);
        // The folder's speak text is rebuilt from its restored children: 2 apps.
        assertEquals("工具 文件夹，2个应用", f.getSpeakText());
        assertEquals(LauncheType.App, p.getType());
        assertEquals("示例通讯", p.getAppName());
        assertEquals("com.elvator.phonepackage.PhoneCallActivity", p.getActivityClassName());
        assertEquals(LauncheType.FileShortcut, f.getLaunchItems().get(1).getType());
        // The file shortcut keeps its shortcut info exactly, so it still points at the same file
        // after reload.
        assertEquals(file.getShortcutInfo(), f.getLaunchItems().get(1).getShortcutInfo());
        assertEquals(LauncheType.ShorCut, s.getType());
        assertEquals("aWNvbg==", s.getIconBase64());
        assertEquals("{\"userHandle\":0}", s.getShortcutInfo());
    }
}
