/*
 * Checks the data-table export. Each workbook's data sheet, filtered through its database sheet,
 * is expected to be packed into a zlib-compressed AMF3 map of tables, and ActionScript record
 * classes are expected to be generated. Each test writes workbooks into its own temporary folder
 * and reads data.dat back from that folder's data-swf subfolder. One test drives the real window
 * through Fixtures; the other calls Export.start directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

import com.exadel.flamingo.flex.messaging.amf.io.AMF3Deserializer;

public class ExportTest {
    static File code;

    /**
     * Runs once before both tests. The generated .as files are later looked for under this code
     * folder, whose path is set with a trailing slash.
     */
    @BeforeClass
    public static void settings() throws Exception {
        code = Files.createTempDirectory("code").toFile();
        new File(code, "src/vo/record").mkdirs();
        System.setProperty("codePath", code.getPath() + "/");
        System.setProperty("MakeFlashAsset", new File("stubs/MakeFlashAsset").getAbsolutePath());
    }

    static File dataFolder() throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        new File(dir, "data-swf").mkdirs();
        return dir;
    }

    /**
     * Builds the four rows of a database sheet from header:name:type strings: headers, a one-cell
     * 说明 row, field names and types. For example "价格:price:int" gives 价格, price and int. The names
     * overwrite the caller's array in place, and a string with fewer than three parts throws.
     */
    static String[][] database(String... fields) {
        String[] headers = new String[fields.length];
        String[] types = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            headers[i] = fields[i].split(":")[0];
            types[i] = fields[i].split(":")[2];
            fields[i] = fields[i].split(":")[1];
        }
        return new String[][] {headers, {"说明"}, fields, types};
    }

    /**
     * Inflates the stream before the AMF3 reader sees it, and expects the top object to be a map
     * from table name to table.
     */
    static Map<String, Object> readData(File dir) throws Exception {
        InflaterInputStream in = new InflaterInputStream(new FileInputStream(new File(dir, "data-swf/data.dat")));
        Object data = new AMF3Deserializer(in).readObject();
        in.close();
        return (Map<String, Object>) data;
    }

    static Map<String, Object> table(Map<String, Object> data, String name) {
        return (Map<String, Object>) data.get(name);
    }

    static Object records(Map<String, Object> data, String name) {
        return Arrays.asList((Object[]) table(data, name).get("records")).toString();
    }

    @Test
    public void dataTablesExportThroughTheWindow() throws Exception {
        File dir = dataFolder();
        File item = Fixtures.workbook(new File(dir, "item.xls"), new String[] {"物品", "database"},
                new String[][] {{"编号", "名称", "备注", "价格"}, {"1", "剑", "x", "10"}, {"7", "盾", "y", "20"}},
                database("编号:item_id:int", "名称:name:String", "价格:price:int"));
        File monster = Fixtures.workbook(new File(dir, "monster.xls"), new String[] {"怪物", "database"},
                new String[][] {{"编号", "等级"}, {"3", "5"}},
                database("编号:monster_id:int", "等级:level:int"));
        JFrame frame = Fixtures.openWindow();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured because finishing is checked by the printed complete line;
        // the finally block restores it and closes the window even if the export throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Fixtures.export(frame, 0, item, monster);
        } finally {
            System.setOut(out);
            frame.dispose();
        }
        assertTrue(printed.toString().endsWith("complete" + System.lineSeparator()));
        Map<String, Object> data = readData(dir);
        assertEquals(2, data.size());
        // The database sheet lists no 备注 column, so it is expected to be left out, and the item_id
        // field is expected under the key id.
        assertEquals("[{price=10, name=剑, id=1}, {price=20, name=盾, id=7}]", records(data, "item"));
        // recordHash maps each id to its row index among the records: id 1 is row 0, and id 7 is
        // row 1.
        assertEquals("{1=0, 7=1}", table(data, "item").get("recordHash").toString());
        assertEquals("item.xls", table(data, "item").get("file"));
        assertEquals("[{level=5, id=3}]", records(data, "monster"));
        assertEquals("{3=0}", table(data, "monster").get("recordHash").toString());
        String as = new String(Files.readAllBytes(new File(code, "src/vo/record/RItem.as").toPath()), "UTF-8");
        assertTrue(as.startsWith("//item.xls\npackage vo.record{"));
        assertTrue(as.contains("public class RItem{"));
        assertTrue(as.contains("public function get id():int{return this._data.id}"));
        assertTrue(as.contains("public function get name():String{return this._data.name}"));
        assertTrue(as.contains("public function get price():int{return this._data.price}"));
        assertTrue(new File(code, "src/vo/record/RMonster.as").exists());
    }

    @Test
    public void repeatedIdsPointAtTheLastRowAndWorkbooksWithoutDatabaseRowsOrIdsAddNoTable() throws Exception {
        File dir = dataFolder();
        // Skill ids 4, 5, 4: all three rows stay in records, and id 4 points at index 2 because
        // the later row replaces the earlier one.
        File repeated = Fixtures.workbook(new File(dir, "skill.xls"), new String[] {"技能", "database"},
                new String[][] {{"编号"}, {"4"}, {"5"}, {"4"}}, database("编号:skill_id:int"));
        // shop.xls lacks a database sheet, task.xls's database sheet stops after its 说明 row, and
        // quest.xls's data sheet has no 编号 column; none of them may add a table.
        File missing = Fixtures.workbook(new File(dir, "shop.xls"), new String[] {"商店"},
                new String[][] {{"编号"}, {"1"}});
        File shortSheet = Fixtures.workbook(new File(dir, "task.xls"), new String[] {"任务", "database"},
                new String[][] {{"编号"}, {"1"}}, new String[][] {{"编号"}, {"说明"}});
        File noId = Fixtures.workbook(new File(dir, "quest.xls"), new String[] {"任务", "database"},
                new String[][] {{"序号"}, {"1"}}, database("编号:quest_id:int"));
        new Export().start(new File[] {repeated, missing, shortSheet, noId});
        Map<String, Object> data = readData(dir);
        assertEquals("[skill]", data.keySet().toString());
        assertEquals("{4=2, 5=1}", table(data, "skill").get("recordHash").toString());
        assertEquals(3, ((Object[]) table(data, "skill").get("records")).length);
    }
}
