/*
 * Reads spreadsheet workbooks with jxl and turns each one into a table map of records. All tables
 * are then serialized together with AMF3, deflated into a data file, and passed to an external
 * asset tool. Each start method collects workbook names and calls getExcel once per file: initData
 * fills the records, the table goes into tableJson, and initAsClass writes a matching ActionScript
 * accessor class. writeObject then runs once at the end. The tableJson and otherPath fields are
 * shared state, so every getExcel call must happen before writeObject.
 */
import com.exadel.flamingo.flex.messaging.amf.io.AMF3Serializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

public class Export {
	/**
	 * Maps each table name to a map holding file, name, recordHash and records. getExcel fills it
	 * and writeObject serializes it.
	 */
	private Map<String, Object> tableJson = new HashMap<String, Object>();// 存所有表
	private String otherPath = "D:/svn/mafia/others/data/trunk/";// 导出源
	private String codePath = System.getProperty("codePath", "D:/svn/mafia/client/trunk/"); // 客户源代码
	
	public void start() {
		Vector<String> files = new Vector<String>();
		// Only the top level of otherPath is scanned, because the subfolder flag is false.
		getFileList(files, otherPath, false);
		
		int len = files.size();
		for(int i = 0; i < len; i++) {
			String fileName = files.get(i);
			System.out.println("exporting:" + fileName + "---" + (i+1) + "/" + len);
			getExcel(fileName);
		}
		writeObject();
	}

	public void start(File[] files) {
		int len = files.length;
		for(int i = 0; i < len; i++) {
			// otherPath is reset for each file, so writeObject later writes its output under the
			// last file's parent directory.
			otherPath = files[i].getParent();
			System.out.println("exporting:" + files[i].getName() + "---" + (i+1) + "/" + len);
			getExcel(files[i].getName());
		}
		writeObject();
	}

	/**
	 * Adds bare file names, without folders, to the given vector. Returns false only when filePath
	 * does not exist.
	 */
	public boolean getFileList(Vector<String> outFileLists, String filePath, boolean subFolderFlag) {
		if(outFileLists == null) {
			outFileLists = new Vector<String>();
		}
		File file = new File(filePath);
		if(file.exists()) {
			File[] files = file.listFiles(); 
			if(subFolderFlag) {
				for(int i = 0; i < files.length; i++)  {  
	                  if(files[i].isFile()){
	                	  String fileName = files[i].getName();
	                 
	                	  // The substring test matches anywhere in the name, so a name like
	                	  // "a.xls.bak" also passes.
	                	  if(fileName.indexOf(".xls") > -1 || fileName.indexOf("xlsx") > -1) {
	                		  outFileLists.add(fileName);
	                	  }
	                  }  
	                  else if(files[i].isDirectory()) {
	                     getFileList(outFileLists, filePath +"//"+ files[i].getName(),subFolderFlag);
	                  }  
	             }  
				return true;
			}else {
				 for(int i = 0; i < files.length; i++) {
					 String fileName = files[i].getName();
					 if(files[i].isFile() && (fileName.indexOf(".xls") > -1 || fileName.indexOf("xlsx") > -1) ) {
						outFileLists.add(fileName);
					 }  
		         } 
				 return true;
			}
		}
		return false;
	}
	
	/**
	 * 解析用excel
	 */
	private Object getExcel(String file) {
		Map<String, Object> json = new HashMap<String, Object>();
		try {
			Workbook book = Workbook.getWorkbook(new File(otherPath + "/" + file));
			// Layout rules: the "database" sheet holds column headers in row 0, field names in row
			// 2 and field types in row 3 (read by initAsClass). Data rows come from the first
			// sheet.
			Sheet dSheet = book.getSheet("database");
			Sheet cSheet = book.getSheet(0);
			if(dSheet == null || dSheet.getRows() < 3) {
				return null;
			}
			Cell[] fields = dSheet.getRow(2);
			// The table name is the text before the first underscore of the first field cell, so
			// "item_id" gives "item".
			String tableName = fields[0].getContents().split("_")[0];
			int rowNum = 0;
			// Scans upward from the bottom for the last row whose first column is filled; row 0 is
			// a header. If that row is index 5, rowNum is 5 and rows 1 to 5 become records,
			// including any empty rows between them.
			for(int i = cSheet.getRows()-1; i > 0; i--) {
				if(cSheet.getCell(0, i).getType() != CellType.EMPTY) {
					rowNum = i;
					break;
				}
			}
			json.put("file", file);
			json.put("name", tableName);
			json.put("recordHash", new HashMap());
			// Sized to rowNum. initData stores data row i at index i-1.
			json.put("records", new Object[rowNum]);
		
			initData(dSheet, cSheet, json, rowNum);
			// Tables are keyed by name, so a later file with the same table name replaces the
			// earlier one. A table is stored only once all its records are filled.
			tableJson.put(tableName, json);
			initAsClass(tableName, file, dSheet);
			
			return json;
		} catch (Exception e) {
			// On an exception, the partly filled map is returned. If the failure comes before the
			// put, tableJson is left unchanged.
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * 给JSON字段赋值
	 * @param dSheet
	 * @param cSheet
	 * @param json
	 * @param rowNum
	 */
	private void initData(Sheet dSheet, Sheet cSheet, Map json, int rowNum) {
		Cell[] drow0 = dSheet.getRow(0);
		Cell[] crow0 = cSheet.getRow(0);
		for(int i=1; i<=rowNum; i++) {
			Map<String, String> record = new HashMap<String, String>();
			for(int j = 0; j < drow0.length; j++) {
				for(int k = 0; k < crow0.length; k++) {
					Cell field = dSheet.getCell(j, 2);
					if(field != null && !field.getContents().equals("") && drow0[j].getContents().equals(crow0[k].getContents())) {
						Cell cell = cSheet.getCell(k, i);
						if(j == 0) {
							record.put("id", cell.getContents());
						}else{
							record.put(field.getContents(), cell.getContents());
						}
						break;
					}
				}
			}
			Object[] records = (Object[])json.get("records");
			records[i-1] = record;
			Map<String, String> recordHash = (Map<String, String>)json.get("recordHash");
			// recordHash maps an id string to an index string, so a duplicate id keeps the later
			// index. A record with no "id" makes this line throw, and getExcel catches it.
			recordHash.put(record.get("id").toString(), (i-1) +"");
		}
	}

	public void writeObject() {
		try {

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			AMF3Serializer serializer = new AMF3Serializer(outStream);
		 
			// All tables are written as one AMF3 object, then deflated into data-swf/data.dat
			// under otherPath.
			serializer.writeObject(tableJson);
			serializer.close();
		 
			this.compressData(outStream.toByteArray(), new FileOutputStream(otherPath + "/data-swf/data.dat"));
			// 生成swf
			Process process = new ProcessBuilder(System.getProperty("MakeFlashAsset", "D:\\svn\\mafia\\others\\tools\\bin\\MakeFlashAsset"), "../../data/trunk/data-swf/asset.xml").inheritIO().start();
			try {
				// A nonzero exit code becomes an IOException, which the outer catch prints.
				if(process.waitFor() != 0) {
					throw new IOException("MakeFlashAsset exit code " + process.exitValue());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("complete");
			
		} catch (IOException e) {
			System.out.println("\u0479\ufffd\ufffd\u02a7\ufffd\ufffd");
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes zlib-deflated data and always closes out. d.end is needed because a stream built with
	 * its own Deflater does not release it on close.
	 */
	public void compressData(byte[] data, OutputStream out) throws IOException {
	    Deflater d = new Deflater();
	    DeflaterOutputStream dout = new DeflaterOutputStream(out, d);
	    try {
	        dout.write(data);
	        dout.close();
	    } finally {
	        d.end();
	        out.close();
	    }
	}
	
	private void initAsClass(String tableName, String fileName, Sheet sheet) {
		// The class name is "R" plus the table name with its first letter capitalized, so "item"
		// gives "RItem".
		String voClass = "R" + tableName.substring(0, 1).toUpperCase() + tableName.substring(1);
		StringBuffer sb = new StringBuffer();
		sb.append("//" + fileName + "\n");
		sb.append("package vo.record{\n");
		sb.append("	import core.App;\n");
		sb.append("	import flash.display.Loader;\n");
		sb.append("	import flash.utils.ByteArray;\n");
		sb.append("	public class "+ voClass +"{\n");
		sb.append("	private static var instance:" + voClass + "=new "+ voClass + "(0);\n");
		sb.append("	public static var records:Array;\n");
		sb.append("	public static var recordHash:Object;\n");
		sb.append("	public static var length:int;\n");
		sb.append("	private var _data:Object;\n");
		// The generated get and getAt return one shared instance, repointed to the requested
		// record on each call.
		sb.append("		public static function get(id:int):"+ voClass +"{if(recordHash[id]==null) return null;instance.setData(records[recordHash[id]]);return instance;}\n");
		sb.append("		public static function getAt(index:int):"+ voClass +"{instance.setData(records[index]);return instance;}\n");
		sb.append("		public function "+ voClass +"(id:int){\n");
		// The generated constructor loads records and recordHash from App.database only on first
		// construction, which the static instance field triggers.
		sb.append("			if(!records){\n");
		sb.append("				records=App.database."+ tableName +".records;\n");
		sb.append("				recordHash=App.database."+ tableName +".recordHash;\n");
		sb.append("				length=records.length;\n");
		sb.append("			}\n");
		sb.append("			this.setData(records[recordHash[id]]);\n");
		sb.append("		}\n");
		sb.append("		public function setData(data:Object):void{this._data=data;}\n");
		sb.append("		public function getData():Object{return this._data;}\n");
		Cell[] row2 = sheet.getRow(2);
		Cell[] row3 = sheet.getRow(3);
		// Emits a getter for each filled field cell in row 2, typed by the row-3 cell in the same
		// column. Column 0 is named id, matching initData.
		for(int i = 0; i < row2.length; i++) {
			if(row2[i].getContents().equals("") || row2[i].getType() == CellType.EMPTY) continue;
			sb.append("		public function get ");
			sb.append(i == 0? "id" : row2[i].getContents());
			sb.append("():");
			sb.append(row3[i].getContents());
			sb.append("{return this._data.");
			sb.append(i == 0? "id" : row2[i].getContents());
			sb.append("}\n");
		}
		sb.append("	}\n}");
		
		FileOutputStream outStream = null;
		BufferedOutputStream buff = null;
		try {
			// Overwrites codePath/src/vo/record/<class>.as, encoded with the platform default
			// charset.
			String outFile = codePath + "src/vo/record/"+ voClass +".as";
			outStream = new FileOutputStream(new File(outFile));
			
			buff = new BufferedOutputStream(outStream); 
			buff.write(sb.toString().getBytes());  
			buff.flush();
			buff.close();  
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outStream.close();
				buff.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
