/*
 * Converts spreadsheet UI layouts into JSON files and generated C++ header and source files, and
 * copies the PNG images that rows reference. The constructor drives the work: for each file it
 * calls getExcel, which reads the first sheet, builds a tag tree from the rows after the two
 * header rows, writes the JSON and then calls generateSource with the same sheet. getExcel must
 * run first because it sets projectPath, which generateSource uses to place the C++ files. Sheet
 * names take the form folder_class, and both parts feed output paths and class names.
 */
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

public class UItoJson {


    /**
     * Set by each getExcel call to the great-grandparent directory of the spreadsheet and read
     * only by generateSource, so it always reflects the file being processed.
     */
    private String projectPath;
    /**
     * Files are converted one after another on the calling thread. Errors while reading or
     * converting a sheet are caught and printed inside getExcel, so the files after it still run.
     */
    public UItoJson(File[] files,int type){
        int len = files.length;
        for(int i=0;i<len;i++){
            System.out.println("exporting:"+files[i].getName()+"---"+(i+1)+"/"+len);
            getExcel(files[i]);
        }
    }

    /**
     * Returns null when the sheet has fewer than three rows, because rows 0 and 1 are headers.
     * Otherwise it returns the JSON object, which stays empty if an exception is caught before the
     * items are stored.
     */
    private Object getExcel(File file){
        projectPath =  file.getParentFile().getParentFile().getParent()+File.separator+"client"+File.separator
                +"QYDTGame"+File.separator+"QYDTGame";

       String xlsName = file.getName();
        JSONObject json = new JSONObject();
		try {
			Workbook book = Workbook.getWorkbook(file);
			Sheet sheet = book.getSheet(0);
			if(sheet.getRows()<3){
			   return null;
			}
            int rowNum =0;
            // Scans upward for the last row whose tag column (column 0) is non-empty, so blank
            // rows at the end are ignored. With 10 rows and column 0 filled through row 6, rowNum
            // becomes 6. Row 0 is never checked, so if every cell in that column is empty rowNum
            // stays 0 and no data row is read.
            for(int i=sheet.getRows()-1;i>0;i--){
                if(sheet.getCell(0,i).getType() !=CellType.EMPTY) {
                    rowNum = i;
                          break;
                }
            }

			// Row 1 holds the field names, and its length sets how many columns each data row is
			// read for.
			Cell[] fields = sheet.getRow(1);
            List<JSONObject> items = new ArrayList<JSONObject>();
            JSONObject group = new JSONObject();

            for (int i = 2; i <= rowNum; i++){
                JSONObject lineJson = new JSONObject();
                for(int j=0;j<fields.length;j++){
                    String cell = sheet.getCell(j, i).getContents().trim();
                    // columns without a field name are skipped
                    if(fields[j].getContents().equals("")){
                        continue;
                    }
                    if(fields[j].getContents().equals("url")){
                        // An image is copied only when the url cell is non-empty and the cell two
                        // columns to the right is empty; the cell one column to the right names
                        // the source image. A failed copy throws into the catch below and ends
                        // this sheet.
                        if(!cell.equals("") && sheet.getCell(j+2,i).getContents().equals("")){
                            String resPath = file.getParentFile().getParent() + File.separator;
                            // Takes the text before the first hyphen when there is one, otherwise
                            // drops the last four characters: shop-1.xls and shop.xls both give
                            // shop. With the file under <art>/xls and sheet main_Shop, the image
                            // goes from <art>/iphone-art/ui/shop/ to <art>/iphone_light/ui/main/.
                            String resfolder = xlsName.split("-").length>1?xlsName.split("-")[0]:xlsName.substring(0,xlsName.length()-4);
                            String desFolderName =   resPath+"iphone_light/ui/" +sheet.getName().split("_")[0];
                            String baseSrc = resPath+"iphone-art" +"/ui/" +resfolder+File.separator+sheet.getCell(j+1,i).getContents();
                            File srcFile  = new File(baseSrc +".png");
                            File des = new File(desFolderName+File.separator+cell+".png");
                            copyFile(srcFile,des);
                        }
                    }
                    String field = fields[j].getContents().trim();

                    // An empty numeric cell becomes 0, and a non-numeric value throws and ends the
                    // whole sheet in the catch below.
                    if(field.equals("x") || field.equals("y") || field.equals("width") || field.equals("height")){
                        lineJson.put(field, Float.valueOf(cell.equals("") ? "0" : cell));
                    }else if(field.equals("tag") || field.equals("fontSize") || field.equals("pTag")){
                        lineJson.put(field, Integer.parseInt(cell.equals("") ? "0" : cell));
                    }else{
                        lineJson.put(field, cell);
                    }
                }
                // Rows with pTag 0 start a new top-level item; rows whose pTag equals the current
                // group's tag join that group's "ctags". Any other pTag joins the top-level item
                // when it is that item's tag, or else the top-level item's last child.
                if(lineJson.getIntValue("pTag") == 0){
                    group = lineJson;
                    List<JSONObject> list = new ArrayList<JSONObject>();
                    group.put("ctags", list);
                    items.add(lineJson);

                }else if(lineJson.getIntValue("pTag") != 0 && lineJson.getIntValue("pTag") != group.getIntValue("tag")){
                    // If the first data row already has a non-zero pTag, items is empty, this call
                    // throws, and the sheet ends in the catch.
                    JSONObject obj = items.get(items.size() - 1);
                    JSONArray ctags = obj.getJSONArray("ctags");
                    if(lineJson.getIntValue("pTag") == obj.getIntValue("tag")){
                        group = obj;
                        ctags.add(lineJson);
                    }else{
                        group = (JSONObject) ctags.get(ctags.size() - 1);
                        // Each time this branch runs, it puts a new ctags list on the last child
                        // that holds only the current row.
                        List<JSONObject> list = new ArrayList<JSONObject>();
                        group.put("ctags", list);
                        list.add(lineJson);
                    }
                }else{
                    List<JSONObject> list = (List<JSONObject>) group.get("ctags");
                    list.add(lineJson);
                }


            }
            json.put("items", items);


            // Sheet main_Shop gives className Shop, so the JSON is written to
            // <art>/iphone_light/ui/main/uiShop.json. A sheet name without an underscore throws
            // here.
            String className = sheet.getName().split("_")[1];
            String jsonPath =  file.getParentFile().getParent()+File.separator+"iphone_light/ui/" +sheet.getName().split("_")[0]+File.separator+"ui"+className+".json";
            this.writeFile(jsonPath, json.toJSONString());
            generateSource(sheet.getName(), sheet);
            return json;
		}  catch (Exception e) {
            e.printStackTrace();
		}

		return json;
	}

    /**
     * Writes <className>.h and <className>.cpp into Classes/game/<folder> under projectPath. It
     * reads fixed columns rather than the field names in row 1: 0 is the tag, 1 the member name, 2
     * the C++ type and 4 the pTag. Both loops run to the sheet's last row instead of rowNum and
     * skip rows with an empty member name.
     */
    private void generateSource(String classFullName,Sheet sheet){
        String srcPath = projectPath+File.separator+"Classes" +File.separator +"game";
        String className = classFullName.split("_")[1];
        String folder = classFullName.split("_")[0];
        StringBuffer hfile = new StringBuffer();


        hfile.append("//"+className+"自动生成类"+'\n');
        hfile.append("#ifndef __QYDTGame__"+className+"__"+'\n');
        hfile.append("#define __QYDTGame__"+className+"__"+'\n');
        hfile.append("#include \"Json.h\""+'\n');
        hfile.append("#include \"BaseUI.h\""+'\n');
        hfile.append("#include \"MsgID.h\""+'\n');
        hfile.append("#include \"Socket.h\""+'\n');
        hfile.append("#include \"GameManager.h\""+'\n');
        hfile.append("#include \"Utils.h\""+'\n');
        hfile.append("#include \"cocos2d.h\""+'\n');
        hfile.append("#include \"cocos-ext.h\""+'\n');
        hfile.append("USING_NS_CC;"+'\n');
        hfile.append("USING_NS_CC_EXT;"+'\n');
        hfile.append("class "+className+":public BaseUI{"+'\n');
        hfile.append("\n");

        hfile.append("	void onEnter();"+'\n');
        hfile.append("	virtual void onExit();"+'\n');
        hfile.append("	virtual void touchDown(CCObject* pSender,CCControlEvent event);"+'\n');
        hfile.append("	virtual void messageRecive(NetData* msg);"+'\n');

        int rows = sheet.getRows();
        // Everything appended before public:, including these pointer members and the four methods
        // above, is private under the C++ default for a class.
        for(int i=2;i<rows;i++){
            String field = sheet.getCell(1, i).getContents().trim();
            if(field.equals("") || field==null){
                continue;
            }
            String type =sheet.getCell(2, i).getContents().trim();
            hfile.append("	"+type+"* "+ field+";"+'\n');
        }

        hfile.append('\n'+"public:"+'\n');

        hfile.append("	static "+className+"* create(int priority=UITouchPriorityDlg);"+'\n');
        hfile.append("};"+'\n');
        hfile.append("#endif");
        try {
            File f = new File(srcPath+File.separator+folder);
            if(!f.exists()){
                f.mkdirs();
            }
            writeFile(srcPath+File.separator+folder+File.separator+className+".h",hfile.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuffer cfile = new StringBuffer();
        cfile.append("#include \""+className+".h\"" + '\n');
        cfile.append(className+"* "+className+"::create(int priority){"+" \n");
        cfile.append("	"+className+"* instance="+"new "+className+"();"+'\n');
        cfile.append("	if(instance && instance->init()){"+'\n');
        cfile.append("		instance->setTouchPriority(priority);"+'\n');
        cfile.append("		instance->initWithFile(\"ui"+className+".json\");"+'\n');

        // Holds the member of the latest row with an empty pTag cell; rows that have a pTag are
        // looked up under that member instead of directly under the instance. A pTag cell holding
        // 0 counts as non-empty here.
        String group = "";
        for(int i=2;i<rows;i++){
            String field = sheet.getCell(1, i).getContents().trim();
            String pTag = sheet.getCell(4, i).getContents();
            if(field.equals("")){
                continue;
            }
            String type =sheet.getCell(2, i).getContents().trim();
            // An empty or non-numeric tag cell throws NumberFormatException. That is not an
            // IOException, so it leaves this method and is caught in getExcel after the JSON has
            // already been written.
            int tag = Integer.parseInt(sheet.getCell(0, i).getContents());

            if(pTag.equals("")){
                cfile.append("		instance->"+field+"=("+type+"*)"+"instance->getChildByTag("+tag+");"+'\n');
                group = field;
            }else{
                if(type.equals("CCControlButton")){
                    // Button lookups add pTag times 100 to the tag, so tag 3 under pTag 2 is
                    // fetched as 203; other types keep their own tag.
                    tag += (Integer.parseInt(pTag) * 100);
                }
                cfile.append("		instance->"+field+"=("+type+"*)"+"instance->"+group+"->getChildByTag("+tag+");"+'\n');
            }
        }
        cfile.append("		instance->autorelease();"+'\n');
        cfile.append("		return instance;"+'\n');
        cfile.append("	}"+'\n');
        cfile.append("	CC_SAFE_DELETE(instance);"+'\n');
        cfile.append("	return NULL;"+'\n');
        cfile.append("}"+'\n'+'\n');
        cfile.append("void "+className+"::onEnter(){"+'\n');
        cfile.append("	this->setType(1);"+'\n');
        cfile.append("	BaseUI::onEnter();"+'\n');


        cfile.append("}"+'\n'+'\n');
        cfile.append("void "+className+"::touchDown(CCObject* pSender,CCControlEvent event){"+'\n');
        cfile.append("	CCControlButton* button=(CCControlButton*)pSender;"+'\n');
        cfile.append("	CCLOG(\"tag:%d\",button->getTag());"+'\n');
        cfile.append("	switch(button->getTag()){"+'\n');
        cfile.append("		case 1:"+'\n');
        cfile.append("			break;"+'\n');
        cfile.append("		default:"+'\n');
        cfile.append("			break;"+'\n');
        cfile.append("	}"+'\n');
        cfile.append("}"+'\n'+'\n');
        cfile.append("void "+className+"::messageRecive(NetData *msg){"+'\n');
        cfile.append("	Json::Value value=msg->getData();"+'\n');
        cfile.append("	switch(value[\"op\"].asInt()){"+'\n');
        cfile.append("		case 1:"+'\n');
        cfile.append("			break;"+'\n');
        cfile.append("		default:"+'\n');
        cfile.append("			break;"+'\n');
        cfile.append("	}"+'\n');
        cfile.append("}"+'\n'+'\n');

        cfile.append("void "+className+"::onExit(){"+'\n');
        cfile.append("	BaseUI::onExit();"+'\n'+'\n');
        cfile.append("}"+'\n');
        try {
            writeFile(srcPath+File.separator+folder+File.separator+className+".cpp",cfile.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates missing parent directories, writes the text as UTF-8 over any existing file, and
     * then prints the path and the full text to standard output. Exceptions thrown while closing
     * in the finally block are only printed.
     */
    public   void writeFile(String filePath,String text) throws IOException{
        FileOutputStream outStream = null;
        BufferedOutputStream buff = null;
        try {
            File file = new File(filePath);
            if(!file.exists() && !file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            outStream = new FileOutputStream(file);
            buff = new BufferedOutputStream(outStream);
            buff.write(text.getBytes("utf-8"));
            buff.flush();
            buff.close();
            System.out.println(filePath+"="+text);
        }finally{
            try {
                outStream.close();
                buff.close();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Copies src into des in 2097152-byte (2×1024×1024) chunks, overwriting des, and returns the
     * elapsed milliseconds, which the caller does not use. A missing source throws before des is
     * opened.
     */
    public long copyFile(File src, File des) throws Exception {
        if(!des.exists() && !des.getParentFile().exists()){
            des.getParentFile().mkdirs();
        }
        long time  = new Date().getTime();
        int length = 2097152;
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(des);
        byte[] buffer = new byte[length];
        while (true) {
            int ins = in.read(buffer);
            if (ins == -1) {
                in.close();
                out.flush();
                out.close();
                return new Date().getTime()-time;
            } else
                out.write(buffer, 0, ins);
        }
    }

}
