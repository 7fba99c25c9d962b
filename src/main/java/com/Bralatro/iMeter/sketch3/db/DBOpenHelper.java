/*
 * Stores sketch geometry (straight segments, arcs, scan marks and notes), a second set of tables
 * with the same columns suffixed "2", and spreadsheet templates, projects and rows, all in one
 * local SQLite file. DBHelper creates all thirteen tables on first open. The class can be used in
 * two ways. Constructed with a Context, it opens the writable database at once, and code calls its
 * table-name wrappers (execSQL, rawQuery, insert, update, delete), which all share that one
 * connection. Constructed by the platform as a ContentProvider, it opens the database in onCreate
 * and serves reads through query and getType, which resolve a content Uri to a table through
 * sUriMatcher.
 */
package com.Bralatro.iMeter.sketch3.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * 创建表格、数据库操作类
 *
 */
public class DBOpenHelper extends ContentProvider {
    /**
     * Log tag, written only when the Context constructor has opened the database.
     */
    private static final String TAG = "DBOpenHelper";

    /**
     * Both opening paths pass this name to DBHelper, so the wrapper methods and the provider query
     * read and write the same file.
     */
    private static final String DATABASE_NAME = "bralatro.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher. That method is empty, so a table added only to onCreate reaches a fresh
     * install but not a database already created at an older version.
     */
    private static final int DBVERSION = 3;

    /* ***************************************** 草图数据库表格 ***************************************** */
    private static final String createSketchTableSql = "CREATE TABLE IF NOT EXISTS sketchInfoTable "
            + "(id integer primary key autoincrement, sketch_id varchar(20)," + "sketch_name varchar(20), "
            + "bmp_url varchar(100)," + "chosen varchar(20)" + ");";

    /**
     * Each row is one straight segment tied to its sketch by sketch_id. Coordinates and length are
     * varchar, so numbers are stored and returned as text, and callers must parse them.
     */
    private static final String createLineTableSql = "CREATE TABLE IF NOT EXISTS lineInfoTable "
            + "(id integer primary key autoincrement, line_id varchar(20)," + "sketch_id varchar(20), "
            + "start_x varchar(20), " + "start_y varchar(20), " + "end_x varchar(20), " + "end_y varchar(20), "
            + "length varchar(20)" + " );";

    /**
     * Arc rows carry the same endpoint and length columns as lineInfoTable, plus four edge values
     * (left, top, right, bottom) and two angle columns, all stored as text.
     */
    private static final String createArcTableSql = "CREATE TABLE IF NOT EXISTS arcInfoTable "
            + "(id integer primary key autoincrement, arc_id varchar(20)," + "sketch_id varchar(20), "
            + "start_x varchar(20), " + "start_y varchar(20), " + "end_x varchar(20), " + "end_y varchar(20), "
            + "left varchar(20), " + "top varchar(20), " + "right varchar(20), " + "bottom varchar(20), "
            + "line_angle varchar(20)," + "circle_angle varchar(20)," + "length varchar(20)" + " );";

    // 草图扫描数据中的标识数据管理表
    private static final String createSketchDataTableSql = "CREATE TABLE IF NOT EXISTS sketchDataInfoTable "
            + "(id integer primary key autoincrement, data_id varchar(20)," + "sketch_id varchar(20), "
            + "line_id varchar(20)," + "item_name varchar(20)," + "description varchar(200)," + "measure_data varchar(20),"
            + "gradient varchar(20)," + "bmp_url varchar(200)" + ");";

    // 草图问题文件表
    private static final String createSketchNoteTableSql = "CREATE TABLE IF NOT EXISTS sketchNoteTable "
            + "(id integer primary key autoincrement, note_id varchar(20)," + "sketch_id varchar(20),"
            + "startX varchar(20)," + "startY varchar(20)," + "note varchar(100)" + ");";

    /* ***************************************** 草图备份数据库表格 ***************************************** */
    private static final String createSketchTableSql2 = "CREATE TABLE IF NOT EXISTS sketchInfoTable2 "
            + "(id integer primary key autoincrement, sketch_id varchar(20)," + "sketch_name varchar(20), "
            + "bmp_url varchar(100)," + "chosen varchar(20)" + ");";

    /**
     * The suffixed tables repeat the main tables column for column, so rows can be copied between
     * a pair with the same ContentValues keys.
     */
    private static final String createLineTableSql2 = "CREATE TABLE IF NOT EXISTS lineInfoTable2 "
            + "(id integer primary key autoincrement, line_id varchar(20)," + "sketch_id varchar(20), "
            + "start_x varchar(20), " + "start_y varchar(20), " + "end_x varchar(20), " + "end_y varchar(20), "
            + "length varchar(20)" + " );";

    /**
     * Same column list as arcInfoTable; keep the two definitions in step if either changes.
     */
    private static final String createArcTableSql2 = "CREATE TABLE IF NOT EXISTS arcInfoTable2 "
            + "(id integer primary key autoincrement, arc_id varchar(20)," + "sketch_id varchar(20), "
            + "start_x varchar(20), " + "start_y varchar(20), " + "end_x varchar(20), " + "end_y varchar(20), "
            + "left varchar(20), " + "top varchar(20), " + "right varchar(20), " + "bottom varchar(20), "
            + "line_angle varchar(20)," + "circle_angle varchar(20)," + "length varchar(20)" + " );";

    // 草图扫描数据中的标识数据管理表
    private static final String createSketchDataTableSql2 = "CREATE TABLE IF NOT EXISTS sketchDataInfoTable2 "
            + "(id integer primary key autoincrement, data_id varchar(20)," + "sketch_id varchar(20), "
            + "line_id varchar(20)," + "item_name varchar(20)," + "description varchar(200)," + "measure_data varchar(20),"
            + "gradient varchar(20)," + "bmp_url varchar(200)" + ");";

    // 草图问题文件表
    private static final String createSketchNoteTableSql2 = "CREATE TABLE IF NOT EXISTS sketchNoteTable2 "
            + "(id integer primary key autoincrement, note_id varchar(20)," + "sketch_id varchar(20),"
            + "startX varchar(20)," + "startY varchar(20)," + "note varchar(100)" + ");";

    /* ***************************************** Excel数据库表格 ***************************************** */
    private static final String createExcelModeTableSql = "CREATE TABLE IF NOT EXISTS excelModeTable "
            + "(id integer primary key autoincrement, model_id varchar(20)," + "model_name varchar(20), "
            + "colume1 varchar(20)," + "colume2 varchar(20)," + "colume3 varchar(20)," + "colume4 varchar(20),"
            + "colume5 varchar(20)," + "colume6 varchar(20)," + "colume7 varchar(20)" + ");";

    /**
     * A project points to its template row through model_id, which matches
     * excelModeTable.model_id.
     */
    private static final String createExcelProjectTableSql = "CREATE TABLE IF NOT EXISTS excelProjectTable "
            + "(id integer primary key autoincrement, project_id varchar(20)," + "project_name varchar(20),"
            + "model_id varchar(20)" + ");";

    /**
     * Row data uses the same seven colume columns as excelModeTable and belongs to a project
     * through project_id.
     */
    private static final String createExcelLineTableSql = "CREATE TABLE IF NOT EXISTS excelLineTable "
            + "(id integer primary key autoincrement, line_id varchar(20)," + "project_id varchar(20),"
            + "colume1 varchar(20)," + "colume2 varchar(20)," + "colume3 varchar(20)," + "colume4 varchar(20),"
            + "colume5 varchar(20)," + "colume6 varchar(20)," + "colume7 varchar(20)" + ");";

    // URI匹配器常量
    private static final int SKETCH_INFO_TABLE = 0;
    /**
     * Codes come in pairs: the even code matches the bare table path (all rows), and the odd code
     * matches the table path followed by a numeric id (one id's rows). query and getType switch on
     * these values, so each code must stay unique.
     */
    private static final int SKETCH_INFO_TABLE1 = 1;
    private static final int LINE_INFO_TABLE = 2;
    private static final int LINE_INFO_TABLE1 = 3;
    private static final int ARC_INFO_TABLE = 4;
    private static final int ARC_INFO_TABLE1 = 5;
    private static final int SKETCH_DATA_INFO_TABLE = 6;
    private static final int SKETCH_DATA_INFO_TABLE1 = 7;
    private static final int SKETCH_NOTE_TABLE = 8;
    private static final int SKETCH_NOTE_TABLE1 = 9;
    private static final int SKETCH_INFO_TABLE2 = 10;
    private static final int SKETCH_INFO_TABLE2_1 = 11;
    private static final int LINE_INFO_TABLE2 = 12;
    private static final int LINE_INFO_TABLE2_1 = 13;
    private static final int ARC_INFO_TABLE2 = 14;
    private static final int ARC_INFO_TABLE2_1 = 15;
    private static final int SKETCH_DATA_INFO_TABLE2 = 16;
    private static final int SKETCH_DATA_INFO_TABLE2_1 = 17;
    private static final int SKETCH_NOTE_TABLE2 = 18;
    private static final int SKETCH_NOTE_TABLE2_1 = 19;

    /**
     * The spreadsheet codes continue the same even/odd pairing after the sketch and backup codes.
     */
    private static final int EXCEL_MODE_TABLE = 20;
    private static final int EXCEL_MODE_TABLE1 = 21;
    private static final int EXCEL_PROJECT_TABLE = 22;
    private static final int EXCEL_PROJECT_TABLE1 = 23;
    private static final int EXCEL_LINE_TABLE = 24;
    private static final int EXCEL_LINE_TABLE1 = 25;

    // UriMatcher
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // ==================草图信息表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchInfoTable", SKETCH_INFO_TABLE);

        // The "/#" wildcard matches only a numeric segment. So sketchInfoTable/12 gives
        // SKETCH_INFO_TABLE1, while sketchInfoTable/abc matches nothing and returns
        // UriMatcher.NO_MATCH.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchInfoTable" + "/#",
                SKETCH_INFO_TABLE1);

        // ==================直线数据表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "lineInfoTable", LINE_INFO_TABLE);

        // Registered with the same authority as the other paths; a path under a different
        // authority never matches.
        sUriMatcher
                .addURI("com.Bralatro.iMeter.sketch3", "lineInfoTable" + "/#", LINE_INFO_TABLE1);

        // ==================弧数据表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "arcInfoTable", ARC_INFO_TABLE);

        // The single-row form here filters on arc_id in query.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "arcInfoTable" + "/#", ARC_INFO_TABLE1);

        // ==================草图扫描数据表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchDataInfoTable", SKETCH_DATA_INFO_TABLE);

        // The id form of this path filters on sketch_id in query, not on data_id, so it returns
        // every mark of one sketch.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchDataInfoTable" + "/#",
                SKETCH_DATA_INFO_TABLE1);

        // ==================草图问题文件表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchNoteTable", SKETCH_NOTE_TABLE);

        // The id form filters on note_id.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchNoteTable" + "/#",
                SKETCH_NOTE_TABLE1);

        /* ***************************************** backup table******************************************************** */
        // ==================草图信息表备份==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchInfoTable2", SKETCH_INFO_TABLE2);

        // The backup paths get their own codes, so a Uri always names exactly one of the two
        // copies of a table.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchInfoTable2" + "/#",
                SKETCH_INFO_TABLE2_1);

        // ==================直线数据表备份==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "lineInfoTable2", LINE_INFO_TABLE2);

        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "lineInfoTable2" + "/#",
                LINE_INFO_TABLE2_1);

        // ==================弧数据表备份==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "arcInfoTable2", ARC_INFO_TABLE2);

        // The id form filters on arc_id in arcInfoTable2.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "arcInfoTable2" + "/#",
                ARC_INFO_TABLE2_1);

        // ==================草图扫描数据表备份==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchDataInfoTable2",
                SKETCH_DATA_INFO_TABLE2);

        // As with the main table, the id form filters on sketch_id.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchDataInfoTable2" + "/#",
                SKETCH_DATA_INFO_TABLE2_1);

        // ==================草图问题文件表备份==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchNoteTable2",
                SKETCH_NOTE_TABLE2);

        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "sketchNoteTable2" + "/#",
                SKETCH_NOTE_TABLE2_1);

        /* ***************************************** Excel数据库表格******************************************************** */
        // ==================Excel模板表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "excelModeTable", EXCEL_MODE_TABLE);

        // The id form filters on model_id.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "excelModeTable" + "/#",EXCEL_MODE_TABLE1);

        // ==================Excel项目表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "excelProjectTable", EXCEL_PROJECT_TABLE);

        // The id form filters on project_id.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "excelProjectTable" + "/#", EXCEL_PROJECT_TABLE1);

        // ==================Excel线表==================
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "excelLineTable", EXCEL_LINE_TABLE);

        // The id form filters on line_id, the same column name as in lineInfoTable but in a
        // different table.
        sUriMatcher.addURI("com.Bralatro.iMeter.sketch3", "excelLineTable" + "/#", EXCEL_LINE_TABLE1);
    }

    /**
     * Set once in each constructor; the other methods shown here do not read it.
     */
    private final Context cx;

    /**
     * The single connection behind every table-name wrapper. It is assigned either by the Context
     * constructor or by onCreate, and the wrappers need one of those to have run first.
     */
    private SQLiteDatabase sqlLiteDatabase;

    /**
     * Owns the open file. query asks it for a readable database instead of using sqlLiteDatabase
     * directly.
     */
    private DBHelper dbHelper;

    /**
     * Used when the platform instantiates the provider; the database is opened later, in onCreate.
     */
    public DBOpenHelper() {
        this.cx = getContext();
    }

    /**
     * Opens the database immediately. On a first run, getWritableDatabase triggers
     * DBHelper.onCreate, so all tables exist before any wrapper call.
     */
    public DBOpenHelper(Context context) {
        this.cx = context;
        dbHelper = new DBHelper(cx);
        sqlLiteDatabase = dbHelper.getWritableDatabase();

        Log.i(TAG, "create table!!");
    }

    @Override
    public boolean onCreate() {
        // By the time the platform calls onCreate, getContext() returns the provider's context,
        // which DBHelper needs to locate the file.
        dbHelper = new DBHelper(getContext());

        sqlLiteDatabase = dbHelper.getWritableDatabase();

        // Returning true reports the provider as loaded. A failure to open the database throws out
        // of getWritableDatabase before this line is reached.
        return true;
    }

    /**
     * Exposes the shared connection for calls the wrappers do not cover; the caller does not own
     * it.
     */
    public SQLiteDatabase getDB() {
        return sqlLiteDatabase;
    }

    /**
     * bindArgs fill the ? placeholders in order, so their count must equal the number of
     * placeholders in sql.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        sqlLiteDatabase.execSQL(sql, bindArgs);
    }

    public void execSQL(String sql) {
        sqlLiteDatabase.execSQL(sql);
    }

    /**
     * The returned Cursor belongs to the caller, who must close it.
     */
    public Cursor rawQuery(String sql, String[] bindArgs) {
        return sqlLiteDatabase.rawQuery(sql, bindArgs);
    }

    /**
     * Returns the number of rows removed. Passing a null whereClause removes every row of the
     * table.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return sqlLiteDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows changed; whereArgs replace ? placeholders in whereClause.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return sqlLiteDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the new row id, or -1 if the insert failed. nullColumnHack names a column to set to
     * NULL when values is empty.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return sqlLiteDatabase.insert(table, nullColumnHack, values);
    }

    /**
     * Provider deletes return 0 and leave the database unchanged; deletes go through the
     * table-name overload above.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Provider updates likewise return 0 without writing anything.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns null without inserting; rows are added through insert(String, String,
     * ContentValues).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Returns a cursor.dir type for a whole-table Uri and a cursor.item type for a table/# Uri,
     * each named after its table.
     */
    @Override
    public String getType(Uri uri) {
        String contentType = "";

        // Each code from the static block has a case. Any other Uri reaches the default case and
        // throws.
        switch (sUriMatcher.match(uri)) { // sUriMatcher为UriMatcher对象
            case SKETCH_INFO_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.sketchInfoTable";
                break;
            case SKETCH_INFO_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.sketchInfoTable";
                break;

            case LINE_INFO_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.lineInfoTable";
                break;
            case LINE_INFO_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.lineInfoTable";
                break;

            case ARC_INFO_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.arcInfoTable";
                break;
            case ARC_INFO_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.arcInfoTable";
                break;

            case SKETCH_DATA_INFO_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.sketchDataInfoTable";
                break;
            case SKETCH_DATA_INFO_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.sketchDataInfoTable";
                break;

            case SKETCH_NOTE_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.sketchNoteTable";
                break;
            case SKETCH_NOTE_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.sketchNoteTable";
                break;

            case SKETCH_INFO_TABLE2:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.sketchInfoTable2";
                break;
            case SKETCH_INFO_TABLE2_1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.sketchInfoTable2";
                break;

            case LINE_INFO_TABLE2:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.lineInfoTable2";
                break;
            case LINE_INFO_TABLE2_1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.lineInfoTable2";
                break;

            case ARC_INFO_TABLE2:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.arcInfoTable2";
                break;
            case ARC_INFO_TABLE2_1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.arcInfoTable2";
                break;

            case SKETCH_DATA_INFO_TABLE2:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.sketchDataInfoTable2";
                break;
            case SKETCH_DATA_INFO_TABLE2_1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.sketchDataInfoTable2";
                break;

            case SKETCH_NOTE_TABLE2:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.sketchNoteTable2";
                break;
            case SKETCH_NOTE_TABLE2_1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.sketchNoteTable2";
                break;

            case EXCEL_MODE_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.excelModeTable";
                break;
            case EXCEL_MODE_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.excelModeTable";
                break;

            case EXCEL_PROJECT_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.excelProjectTable";
                break;
            case EXCEL_PROJECT_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.excelProjectTable";
                break;

            case EXCEL_LINE_TABLE:
                contentType = "vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.excelLineTable";
                break;
            case EXCEL_LINE_TABLE1:
                contentType = "vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.excelLineTable";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return contentType;
    }

    /**
     * 数据查询
     *
     * @param uri       查询的URI
     * @param projection 返回的列
     * @param selection  过滤条件
     * @param selectionArgs 过滤条件的参数
     * @param sortOrder  排序
     * @return Cursor
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A new builder is made per call, so the table and where clause set below never carry over
        // to the next query.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Strict mode makes the builder check that the caller's selection cannot escape the id
        // clause added with appendWhere.
        qb.setStrict(true);

        // 根据uri查找所要操作的表
        switch (sUriMatcher.match(uri)) { // sUriMatcher为UriMatcher对象
            case SKETCH_INFO_TABLE:
                qb.setTables("sketchInfoTable");

                break;
            case SKETCH_INFO_TABLE1:
                qb.setTables("sketchInfoTable");

                qb.appendWhere("sketch_id" + "=" + uri.getPathSegments().get(1));

                break;

            case LINE_INFO_TABLE:
                qb.setTables("lineInfoTable");

                break;
            case LINE_INFO_TABLE1:
                qb.setTables("lineInfoTable");

                // Same pattern: lineInfoTable/5 yields the clause line_id=5.
                qb.appendWhere("line_id" + "=" + uri.getPathSegments().get(1));

                break;

            case ARC_INFO_TABLE:
                qb.setTables("arcInfoTable");

                break;
            case ARC_INFO_TABLE1:
                qb.setTables("arcInfoTable");

                qb.appendWhere("arc_id" + "=" + uri.getPathSegments().get(1));

                break;

            case SKETCH_DATA_INFO_TABLE:
                qb.setTables("sketchDataInfoTable");
                break;
            case SKETCH_DATA_INFO_TABLE1:
                qb.setTables("sketchDataInfoTable");

                // Filters on sketch_id, matching the single-row path registered for this table, so
                // one Uri returns all marks of a sketch.
                qb.appendWhere("sketch_id" + "=" + uri.getPathSegments().get(1));

                break;

            case SKETCH_NOTE_TABLE:
                qb.setTables("sketchNoteTable");
                break;
            case SKETCH_NOTE_TABLE1:
                qb.setTables("sketchNoteTable");

                qb.appendWhere("note_id" + "=" + uri.getPathSegments().get(1));

                break;

            case SKETCH_INFO_TABLE2:
                qb.setTables("sketchInfoTable2");

                break;
            case SKETCH_INFO_TABLE2_1:
                qb.setTables("sketchInfoTable2");

                qb.appendWhere("sketch_id" + "=" + uri.getPathSegments().get(1));

                break;

            case LINE_INFO_TABLE2:
                qb.setTables("lineInfoTable2");

                break;
            case LINE_INFO_TABLE2_1:
                qb.setTables("lineInfoTable2");

                qb.appendWhere("line_id" + "=" + uri.getPathSegments().get(1));

                break;

            case ARC_INFO_TABLE2:
                qb.setTables("arcInfoTable2");

                break;
            case ARC_INFO_TABLE2_1:
                qb.setTables("arcInfoTable2");

                qb.appendWhere("arc_id" + "=" + uri.getPathSegments().get(1));

                break;

            case SKETCH_DATA_INFO_TABLE2:
                qb.setTables("sketchDataInfoTable2");
                break;
            case SKETCH_DATA_INFO_TABLE2_1:
                qb.setTables("sketchDataInfoTable2");

                // Mirrors the main data table: the backup copy is also filtered by sketch_id.
                qb.appendWhere("sketch_id" + "=" + uri.getPathSegments().get(1));

                break;

            case SKETCH_NOTE_TABLE2:
                qb.setTables("sketchNoteTable2");
                break;
            case SKETCH_NOTE_TABLE2_1:
                qb.setTables("sketchNoteTable2");

                qb.appendWhere("note_id" + "=" + uri.getPathSegments().get(1));

                break;

            case EXCEL_MODE_TABLE:
                qb.setTables("excelModeTable");

                break;
            case EXCEL_MODE_TABLE1:
                qb.setTables("excelModeTable");

                // The template id from the Uri becomes model_id=<n>, and the caller's selection is
                // ANDed with it.
                qb.appendWhere("model_id" + "=" + uri.getPathSegments().get(1));

                break;

            case EXCEL_PROJECT_TABLE:
                qb.setTables("excelProjectTable");

                break;
            case EXCEL_PROJECT_TABLE1:
                qb.setTables("excelProjectTable");

                qb.appendWhere("project_id" + "=" + uri.getPathSegments().get(1));

                break;

            case EXCEL_LINE_TABLE:
                qb.setTables("excelLineTable");

                break;
            case EXCEL_LINE_TABLE1:
                qb.setTables("excelLineTable");

                // Here line_id refers to excelLineTable, not to the sketch line table with the
                // same column name.
                qb.appendWhere("line_id" + "=" + uri.getPathSegments().get(1));

                break;
            // An unmatched Uri leaves no table set on the builder and adds no where clause.
            default:
                break;
        }
        // 得到数据库实例
        SQLiteDatabase sdb = dbHelper.getReadableDatabase();

        // The caller's selection is combined with any id clause set above. For example,
        // lineInfoTable/5 with selection "sketch_id=?" and args [3] reads rows where line_id=5 and
        // sketch_id='3'. No grouping, having or limit is applied.
        Cursor c = qb.query(sdb, // 数据库
                projection, // 查询表的列名称
                selection, // the columns for the where clause
                selectionArgs, // the values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder, // sort order
                null // the limit of rows to the query
        );

        // Registers the cursor for change notifications on the queried Uri, so observers of that
        // Uri can be told to re-query.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * An inner, non-static class, so each instance is tied to the DBOpenHelper that created it. It
     * creates the tables the first time the file is opened and handles version changes.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // A null factory gives standard cursors. DATABASE_NAME and DBVERSION decide which file
            // is opened and whether onCreate or onUpgrade runs.
            super(context, DATABASE_NAME, null, DBVERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file does not exist yet. The tables have no foreign keys between
            // them, so the creation order does not matter, and IF NOT EXISTS makes each statement
            // harmless if repeated.
            db.execSQL(createLineTableSql);
            db.execSQL(createArcTableSql);

            db.execSQL(createSketchTableSql);
            db.execSQL(createSketchDataTableSql);

            db.execSQL(createSketchNoteTableSql);

            // The backup tables are created in the same pass, so both copies always exist together
            // in a new database.
            db.execSQL(createLineTableSql2);
            db.execSQL(createArcTableSql2);
            db.execSQL(createSketchTableSql2);
            db.execSQL(createSketchDataTableSql2);
            db.execSQL(createSketchNoteTableSql2);

            // The spreadsheet tables complete the thirteen tables that the matcher paths refer to.
            db.execSQL(createExcelModeTableSql);
            db.execSQL(createExcelProjectTableSql);
            db.execSQL(createExcelLineTableSql);
        }

        /**
         * A database at an older version keeps its existing tables unchanged. Because every create
         * statement uses IF NOT EXISTS, the same statements could be run here to add missing
         * tables without touching existing ones.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
