/*
 * Checks the UI export. A sheet of UI components is expected to become a JSON tree, with
 * referenced images copied and a C++ header and source written for the screen. Each test builds a
 * 516/resource tree in a temporary folder, with workbooks under uixls, and reads results back from
 * iphone_light/ui/bag; the C++ files are expected under 516/client beside it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class UItoJsonTest {
    /**
     * Header row of the UI sheet, placed second after a title row; component rows fill these
     * columns in this order and may leave trailing cells out.
     */
    static final String[] FIELDS = {"tag", "name", "type", "text", "pTag", "x", "y", "width", "height", "url", "res", "scale9"};

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Reads the first entry of items, the root component, from the JSON named ui plus the screen
     * name.
     */
    static JSONObject item(File resource, String name) throws Exception {
        return JSON.parseObject(read(new File(resource, "iphone_light/ui/bag/ui" + name + ".json"))).getJSONArray("items").getJSONObject(0);
    }

    @Test
    public void uiWorkbookExportsThroughTheWindow() throws Exception {
        File root = Files.createTempDirectory("ui").toFile();
        File resource = new File(root, "516/resource");
        // Arbitrary bytes; the test only checks that the file is copied unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        new File(resource, "iphone-art/ui/bag").mkdirs();
        Files.write(new File(resource, "iphone-art/ui/bag/bag_bg.png").toPath(), png);
        // bgSprite and closeBtn both name 1 in pTag, so they are expected as the panel's two
        // children in row order. bgSprite's empty width is expected to come out as the number 0,
        // and its res bag_bg to be copied as bg.png.
        File xls = Fixtures.workbook(new File(resource, "uixls/bag-main.xls"), new String[] {"bag_Main"}, new String[][] {
                {"背包"}, FIELDS,
                {"1", "panel", "CCLayer", null, null, "0", "0", "480", "320"},
                {"2", "bgSprite", "CCSprite", null, "1", "10", "20", null, "100", "bg", "bag_bg"},
                {"3", "closeBtn", "CCControlButton", "关闭", "1", "5.5", "6", "40", "40"}});
        JFrame frame = Fixtures.openWindow();
        try {
            Fixtures.export(frame, 1, xls);
        } finally {
            frame.dispose();
        }
        JSONObject panel = item(resource, "Main");
        assertEquals("panel", panel.getString("name"));
        assertEquals(2, panel.getJSONArray("ctags").size());
        JSONObject sprite = panel.getJSONArray("ctags").getJSONObject(0);
        assertEquals(2, sprite.get("tag"));
        assertEquals(10f, sprite.getFloatValue("x"), 0);
        assertTrue(sprite.get("width") instanceof Number);
        assertEquals(0f, sprite.getFloatValue("width"), 0);
        assertEquals("bg", sprite.getString("url"));
        JSONObject button = panel.getJSONArray("ctags").getJSONObject(1);
        assertEquals("关闭", button.getString("text"));
        assertEquals(5.5f, button.getFloatValue("x"), 0);
        assertArrayEquals(png, Files.readAllBytes(new File(resource, "iphone_light/ui/bag/bg.png").toPath()));

        File classes = new File(root, "516/client/QYDTGame/QYDTGame/Classes/game/bag");
        String h = read(new File(classes, "Main.h"));
        assertTrue(h.contains("class Main:public BaseUI{"));
        assertTrue(h.contains("\tCCLayer* panel;\n\tCCSprite* bgSprite;\n\tCCControlButton* closeBtn;\n"));
        String cpp = read(new File(classes, "Main.cpp"));
        // The root is looked up on instance itself and its children through the panel; closeBtn,
        // tag 3 in its row, is expected to be looked up by 103.
        assertTrue(cpp.contains("instance->panel=(CCLayer*)instance->getChildByTag(1);"));
        assertTrue(cpp.contains("instance->bgSprite=(CCSprite*)instance->panel->getChildByTag(2);"));
        assertTrue(cpp.contains("instance->closeBtn=(CCControlButton*)instance->panel->getChildByTag(103);"));
    }

    @Test
    public void badNumbersAbandonOnlyTheirWorkbookAndDeeperRowsJoinTheLastChildUntilASiblingFollows() throws Exception {
        File resource = new File(Files.createTempDirectory("ui").toFile(), "516/resource");
        // The x column of bag-bad holds left, which is not a number, so only that workbook is
        // expected to produce no JSON while bag-good still exports.
        File bad = Fixtures.workbook(new File(resource, "uixls/bag-bad.xls"), new String[] {"bag_Bad"}, new String[][] {
                {null}, FIELDS, {"1", "panel", "CCLayer", null, null, "left"}});
        // icon and count name box (tag 2) as parent and follow it, so they nest under it; closeBtn
        // then names the panel again and becomes its second child.
        File good = Fixtures.workbook(new File(resource, "uixls/bag-good.xls"), new String[] {"bag_Good"}, new String[][] {
                {null}, FIELDS,
                {"1", "panel", "CCLayer"},
                {"2", "box", "CCSprite", null, "1"},
                {"4", "icon", "CCSprite", null, "2"},
                {"5", "count", "CCLabelTTF", null, "2"},
                {"3", "closeBtn", "CCControlButton", null, "1"}});
        new UItoJson(new File[] {bad, good}, 1);
        assertFalse(new File(resource, "iphone_light/ui/bag/uiBad.json").exists());
        JSONObject panel = item(resource, "Good");
        assertEquals(2, panel.getJSONArray("ctags").size());
        assertEquals(3, panel.getJSONArray("ctags").getJSONObject(1).getIntValue("tag"));
        JSONObject box = panel.getJSONArray("ctags").getJSONObject(0);
        assertEquals(2, box.getIntValue("tag"));
        assertEquals(2, box.getJSONArray("ctags").size());
        assertEquals(4, box.getJSONArray("ctags").getJSONObject(0).getIntValue("tag"));
        assertEquals(5, box.getJSONArray("ctags").getJSONObject(1).getIntValue("tag"));
    }
}
