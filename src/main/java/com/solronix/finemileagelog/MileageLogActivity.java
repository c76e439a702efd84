/*
 * Shows the user's driving log in a zoomable list and exports it as an .xls workbook under
 * Downloads/SUB_DIR. onCreate starts a navigation-info command; its success callback calls
 * requestData, whose success fills the list adapter and calls writeLogFile. writeLogFile copies a
 * bundled template asset, fills it through Apache POI from mDataList, saves a timestamped copy and
 * deletes the template copy. Both network commands report back to the one onSuccess/onFail pair,
 * which tells them apart by comparing against the commandNaviInfo and commandDriveDetail fields. A
 * BR_TOPBAR_SEARCH broadcast restarts the whole chain.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.model.connect.NaviInfo;
import com.solronix.finemileagelog.model.connect.NaviInfoFacade;
import com.solronix.finemileagelog.model.safecoin.DriveLogData;
import com.solronix.finemileagelog.model.safecoin.GetDriveLogFacade;
import com.solronix.fineremocon.view.ZoomListView;
import com.solronix.fineremocon.view.pulltorefresh.PullToRefreshBase;
import com.solronix.network.API;
import com.solronix.network.Command;
import com.solronix.network.NetworkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.json.JSONException;

/**
 * Acts as the listener for both network commands and for pull-to-refresh, so callbacks must check
 * which command or source fired.
 */
public class MileageLogActivity extends Activity implements View.OnClickListener, Command.CommandListener,
        PullToRefreshBase.OnRefreshListener<ViewPager> {
    /**
     * Shared by saveExcelFile to build the timestamp in exported file names, so names follow the
     * pattern yyyy.MM.dd.HH.mm.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm", Locale.KOREA);
    public static final String EXTRA_IS_REFRESH = "EXTRA_IS_REFRESH";
    /**
     * Folder name under the public Downloads directory; copy, fill, save and delete all build
     * their paths from it.
     */
    public static final String SUB_DIR = "파인운행기록부";
    /**
     * Set by saveExcelFile to the last export's file name, base plus timestamp plus .xls; it is
     * static, so it outlives this activity instance.
     */
    public static String mstrUploadFileName;

    private ZoomListView listView;

    private ListAdapter listAdapter;
    private ViewPagerAdapter pagerAdapter;

    protected ArrayList<NaviInfo> naviInfoList;
    protected LinkedList<DriveLogData> dataList = new LinkedList<DriveLogData>();
    private int currIndex = 0;
    /**
     * Drive log entries loaded by requestData; makeExcelFile reads entry 0 and the last entry as
     * the first and last rows of the export.
     */
    private LinkedList<DriveLogData> mDataList;
    /**
     * When true, the next pull-to-refresh only clears the flag instead of reloading.
     */
    protected boolean isTheLast;
    private Context mContext;
    /**
     * Running sum of entry distances in km, reset to 0 before each export.
     */
    private double mdTotalDist = 0;

    /**
     * The receiver is registered here and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_coin_score);
        mContext = this;
        IntentFilter intentFilter = new IntentFilter("BR_TOPBAR_SEARCH");
        registerReceiver(mLocalReceiver, intentFilter);
        initView();

        // 아래는 API 수행을 위한 코드
        commandNaviInfo = new Command(mContext) {
            @Override
            public void doAction(Bundle arg0) throws NetworkException, JSONException {
                // Fetches navigation info keyed by this device's MAC address; success reaches
                // onSuccess, which then starts requestData.
                naviInfoList = NaviInfoFacade.getInstance().get(Utils.getMACAddress(mContext));
            }
        }.setOnCommandListener(this).showWaitDialog(false, null).start();
    }

    // view export file
    private void writeLogFile() {
        // The template copy must exist before makeExcelFile opens it. Filling is skipped on an
        // empty list because makeExcelFile reads mDataList.get(0). The copy is deleted in every
        // case, so only the timestamped export remains.
        copyFileFromAssetsToSDCard("mileage_log.xls");
        if (mDataList.size() > 0) {
            makeExcelFile(this, "mileage_log.xls");
        }
        deleteDummyFile();
    }

    /**
     * Loads the drive log with a wait dialog; the result travels under key "data" in the bundle to
     * onSuccess.
     */
    private void requestData() {
        commandDriveDetail = new Command(mContext) {
            @Override
            public void doAction(Bundle arg0) throws NetworkException, JSONException {
                GetDriveLogFacade.Parameter param = new GetDriveLogFacade.Parameter();
                // The request is keyed by the app-wide smartFineFUCKey value.
                param.fuckey = FineRemoconApp.getApp().smartFineFUCKey;
                GetDriveLogFacade facade = GetDriveLogFacade.getInstance();
                facade.useNetworkChain(true);
                mDataList = (LinkedList<DriveLogData>) facade.get(param);
                // A null result becomes an empty list, so onSuccess and writeLogFile never see
                // null from this path.
                if (mDataList == null) {
                    mDataList = new LinkedList<DriveLogData>();
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", mDataList);
                // When the stored preference asks for it, the list order is reversed, which also
                // swaps the first and last dates written to the export.
                if (DataInstance.createInstance(MileageLogActivity.this.getApplicationContext()).getReverseHistoryPrep()) {
                    Collections.reverse(mDataList);
                }
                // Hands the bundle to the Command so onSuccess can read it back.
                setData(bundle);
            }
        }.showWaitDialog(true, "주행 정보를 불러오고 있습니다. 잠시만 기다려 주십시오.")
                .setOnCommandListener(this).start();
    }

    /**
     * Kept so the shared callbacks can tell by reference which request finished; each new start
     * replaces the stored instance.
     */
    private Command commandDriveDetail;
    private Command commandNaviInfo;

    /**
     * Binds the layout's list to a fresh adapter that starts empty until onSuccess supplies data.
     */
    private void initView() {
        listView = (ZoomListView)findViewById(R.id.listView);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
    }

    /**
     * Reports a screen index through API and then hands the back press to the parent activity
     * instead of finishing this one.
     */
    @Override
    public void onBackPressed() {
        API.sendScreenIndex("03060301"); // 통계 추가(이전화면복귀)
        getParent().onBackPressed();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Builds a standalone list with its own adapter for one pager page; the adapter shares the
     * page's list instance rather than copying it.
     */
    public ZoomListView createList(ViewPagerData viewPageData) {
        ZoomListView listView = new ZoomListView(mContext);
        ListAdapter adapter = new ListAdapter();
        adapter.setDataList(viewPageData.list);
        listView.setAdapter(adapter);
        return listView;
    }

    /**
     * Navigation info success only triggers the drive log request. Any other command's success
     * installs the returned list, redraws it and writes the export file.
     */
    @Override
    public void onSuccess(Command command, Bundle data) {
        if (command == commandNaviInfo) requestData();
        else {
            // The adapter holds this same list reference, so later changes to mDataList show up
            // after the next refresh.
            mDataList = (LinkedList<DriveLogData>)data.getSerializable("data");
            listAdapter.setDataList(mDataList);
            listAdapter.refresh();
            writeLogFile();
        }
    }

    /**
     * Only drive log failures show a toast; a failed navigation-info request stops the chain
     * without a message, and requestData is never called.
     */
    @Override
    public void onFail(Command command, int errorCode, String msg) {
        if (command == commandDriveDetail) {
            // Error code 304 swaps the server message for a fixed text saying there is no recent
            // driving data.
            if (errorCode == 304) {
                msg = "최근 주행정보가 없습니다.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pager over ViewPagerData pages, each shown as a list built by createList.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private LinkedList<ViewPagerData> array = new LinkedList<ViewPagerData>();

        /**
         * push adds at the front, so the newest page takes position 0 and earlier pages shift one
         * position later.
         */
        public void addPage(ViewPagerData data) {
            array.push(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return array.size();
        }

        public ViewPagerData getItem(int position) {
            return array.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPagerData obj = getItem(position);
            ZoomListView listView = createList(obj);
            container.addView(listView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged, so pages
         * stay in step after addPage reorders positions.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Adapter over DriveLogData rows showing date, time, distance and drive time.
     */
    private class ListAdapter extends BaseAdapter {
        private LinkedList<DriveLogData> dataList = new LinkedList<DriveLogData>();
        LayoutInflater inflater;

        /**
         * Replaces the list reference without notifying; callers must call refresh afterwards, as
         * onSuccess does.
         */
        public void setDataList(LinkedList<DriveLogData> datalist) {
            dataList = datalist;
        }

        public ListAdapter() {
            inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        /**
         * Every row is disabled, so rows cannot be selected or clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public DriveLogData getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so each field and the background are set again on
            // every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.safety_coin_score_list_item, null);
            }
            // Alternates row colors: even positions are opaque white, odd positions are a
            // translucent blue-gray with alpha 80.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(0xffffffff);
            } else {
                convertView.setBackgroundColor(Color.argb(80, 157, 172, 204));
            }
            DriveLogData data = getItem(position);

            TextView date = (TextView)convertView.findViewById(R.id.textDate);
            TextView time = (TextView)convertView.findViewById(R.id.textTime);
            TextView distance = (TextView)convertView.findViewById(R.id.textDistance);
            TextView drivetime = (TextView)convertView.findViewById(R.id.textDriveTime);

            // A failure while setting one row's text is printed and the row is still returned.
            try {
                date.setText(data.date);
                time.setText(data.time);
                distance.setText(data.distance);
                drivetime.setText(data.drivtime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        public void refresh() {
            notifyDataSetChanged();
        }
    }

    /**
     * With isTheLast set, one refresh gesture only clears the flag; the next gesture reloads.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ViewPager> refreshView) {
        if (isTheLast) isTheLast = false;
        else
            requestData();
    }

    public static final String EXTRA_RES_ID = "EXTRA_RES_ID";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_DATE = "EXTRA_DATE";
    public static final String EXTRA_FILTER = "EXTRA_FILTER";

    /**
     * Copies the named asset into Downloads/SUB_DIR, creating the folder if needed. IO errors are
     * printed and swallowed, so a failed copy shows up later as a missing file in makeExcelFile.
     */
    public void copyFileFromAssetsToSDCard(String fileName) {
        AssetManager am = getAssets();
        try {
            File sdcardPath = Environment.getExternalStorageDirectory();
            File dir = sdcardPath;

            dir = new File(dir, Environment.DIRECTORY_DOWNLOADS + "/" + SUB_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // try-with-resources closes both streams even when a read or write throws.
            try (InputStream inputStream = am.open(fileName);
                 FileOutputStream outputStream = new FileOutputStream(new File(dir.getAbsoluteFile(), fileName))) {
                // Copies in chunks of at most 8 bytes, writing exactly the count each read returns
                // until read gives -1.
                byte[] buff = new byte[8];
                int read = 0;
                while ((read = inputStream.read(buff)) != -1) {
                    outputStream.write(buff, 0, read);
                }
                outputStream.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the copied template and fills its header cells from the existing rows. It then adds
     * rows for the remaining entries and two summary rows with the total distance, and saves the
     * result. Any exception, such as a missing template or a distance that is not numeric once
     * "km" is removed, is printed and no file is saved.
     */
    @SuppressWarnings("unchecked")
    private void makeExcelFile(Context context, String fName) {

        // counters run over the whole sheet, cell count is not reset per row
        int lineCount = 0;
        // Cells are matched by running position in the iteration order: a target like 13 on row 2
        // means the thirteenth cell yielded since the first row, not column 13.
        int lineCellCount = 0;

        HSSFCellStyle myStyle;
        HSSFCellStyle cellStyle_r;

        try {
            File sdcardPath = Environment.getExternalStorageDirectory();
            File dir = sdcardPath;

            dir = new File(dir, Environment.DIRECTORY_DOWNLOADS + "/" + SUB_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Reads the template copy made by copyFileFromAssetsToSDCard; it has to exist before
            // this call.
            InputStream inputStream = new FileInputStream(new File(dir.getAbsoluteFile(), fName));

            POIFSFileSystem fs = new POIFSFileSystem(inputStream);
            HSSFWorkbook workbook = new HSSFWorkbook(fs);
            HSSFSheet sheet = workbook.getSheetAt(0);
            Iterator rows = sheet.rowIterator();

            // Centered style with thin borders on all four sides, used for text cells; cellStyle_r
            // is the same box with right alignment, used for distances.
            myStyle = workbook.createCellStyle();

            myStyle.setBorderBottom((short)1);
            myStyle.setBorderLeft((short)1);
            myStyle.setBorderRight((short)1);
            myStyle.setBorderTop((short)1);
            myStyle.setAlignment(myStyle.ALIGN_CENTER);

            cellStyle_r = workbook.createCellStyle();

            cellStyle_r.setBorderBottom((short)1);
            cellStyle_r.setBorderLeft((short)1);
            cellStyle_r.setBorderRight((short)1);
            cellStyle_r.setBorderTop((short)1);
            cellStyle_r.setAlignment(cellStyle_r.ALIGN_RIGHT);

            // First pass edits only cells the template already has; new rows are created after the
            // loop.
            while (rows.hasNext()) {
                lineCount++;
                HSSFRow row = (HSSFRow)rows.next();

                Iterator cells = row.cellIterator();

                while (cells.hasNext()) {
                    lineCellCount++;
                    HSSFCell cell = (HSSFCell)cells.next();

                    Log.d("FileUtils", "Cell Value: " + cell.toString() + " (" + lineCount + "," + lineCellCount + ")");

                    // The first entry's date goes into the header cell reached at cumulative count
                    // 13 on the second row.
                    if (lineCount == 2 && lineCellCount == 13) {
                        cell.setCellValue(mDataList.get(0).date);
                    } else if (lineCount == 4 && lineCellCount == 33) {
                        // With several entries the last entry's date is used here; with one entry
                        // the first date fills both header cells.
                        if (mDataList.size() > 1) {
                            cell.setCellValue(mDataList.get(mDataList.size() - 1).date);
                        } else {
                            cell.setCellValue(mDataList.get(0).date);
                        }
                    }

                    // The template's 14th row holds entry 0: its date, weekday and distance go
                    // into the cells reached at counts 131, 132 and 137.
                    if (lineCount == 14) {
                        if (lineCellCount == 131) {
                            cell.setCellValue(mDataList.get(0).date);
                            cell.setCellStyle(myStyle);
                        } else if (lineCellCount == 132) {
                            // Dots are stripped from the date before Utils.getWeekDay reads it.
                            cell.setCellValue(Utils.getWeekDay(mDataList.get(0).date.replaceAll("\\.", "")));
                            cell.setCellStyle(myStyle);
                        } else if (lineCellCount == 137) {
                            // Only the literal "km" is removed, so for example "12.3km" is written
                            // as the text "12.3".
                            cell.setCellValue(mDataList.get(0).distance.replaceAll("km", ""));
                            cell.setCellStyle(cellStyle_r);
                        }
                    }
                }

            }

            Log.d("FileUtils", "mDataList.size() : " + mDataList.size());

            // Entries from index 1 on get new rows at i + 13; for 3 entries that makes rows 14 and
            // 15. Each row has its date in column 0, weekday in 1 and distance in 6, with bordered
            // blanks in the other columns.
            if (mDataList.size() > 1) {
                for (int i = 1; i < mDataList.size(); i++) {
                    HSSFRow new_row = sheet.createRow(i + 13);
                    HSSFCell cell;

                    cell = new_row.createCell(0);
                    cell.setCellValue(mDataList.get(i).date);
                    cell.setCellStyle(myStyle);

                    cell = new_row.createCell(1);
                    cell.setCellValue(Utils.getWeekDay(mDataList.get(i).date.replaceAll("\\.", "")));

                    cell.setCellStyle(myStyle);
                    cell = new_row.createCell(2);
                    cell.setCellStyle(myStyle);
                    cell = new_row.createCell(3);
                    cell.setCellStyle(myStyle);
                    cell = new_row.createCell(4);
                    cell.setCellStyle(myStyle);
                    cell = new_row.createCell(5);
                    cell.setCellStyle(myStyle);
                    cell = new_row.createCell(6);
                    // Distance is right-aligned with cellStyle_r, matching how entry 0 is styled
                    // in the template row.
                    cell.setCellValue(mDataList.get(i).distance.replaceAll("km", ""));
                    cell.setCellStyle(cellStyle_r);
                    cell = new_row.createCell(7);
                    cell.setCellStyle(myStyle);
                    cell = new_row.createCell(8);
                    cell.setCellStyle(myStyle);
                    cell = new_row.createCell(9);
                    cell.setCellStyle(myStyle);
                }
            }

            HSSFCellStyle my_style;

            HSSFRow new_row;
            HSSFCell cell;

            // summary rows follow directly after the last data row
            if (mDataList.size() > 1) {
                // The first summary row sits right after the data; for 3 entries it is row 16 and
                // the second is row 17.
                new_row = sheet.createRow(mDataList.size() + 13);
            } else {
                new_row = sheet.createRow(mDataList.size() + 13);
            }
            cell = new_row.createCell(0);

            // Each cell gets a new style so that cells 0 to 3 draw one outer box: left border only
            // on the first cell, right border only on the last, and a top border on all four.
            my_style = workbook.createCellStyle();

            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)0);
            cell.setCellStyle(my_style);

            cell = new_row.createCell(1);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)0);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(2);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)0);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(3);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)0);
            cell.setCellStyle(my_style);

            cell = new_row.createCell(4);
            my_style = workbook.createCellStyle();
            // Label cells 4, 7 and 9 begin bordered blocks: 4 to 6 for total distance, 7 to 8 for
            // business distance and 9 alone for the usage ratio.
            cell.setCellValue("⑪ 과세기간 총주행 거리(km)");
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(5);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(6);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);

            cell = new_row.createCell(7);
            cell.setCellValue("⑫ 과세기간 업무용 사용거리(km)");
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(8);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);

            cell = new_row.createCell(9);
            cell.setCellValue("⑬업무사용비율");
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);

            if (mDataList.size() > 1) {
                // The second summary row closes the boxes from the row above with bottom borders
                // and carries the computed total under the total-distance label.
                new_row = sheet.createRow(mDataList.size() + 14);
            } else {
                new_row = sheet.createRow(mDataList.size() + 14);
            }
            cell = new_row.createCell(0);

            my_style = workbook.createCellStyle();

            my_style.setBorderTop((short)0);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);

            cell = new_row.createCell(1);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)0);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(2);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)0);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(3);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)0);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);

            cell = new_row.createCell(4);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(5);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);

            mdTotalDist = 0;

            // Sums every entry's distance after removing "km"; for "12.3km" and "4.5km" the total
            // is 16.8.
            for (int i = 0; i < mDataList.size(); i++) {
                mdTotalDist = mdTotalDist + Double.parseDouble(mDataList.get(i).distance.replaceAll("km", ""));
            }

            cell = new_row.createCell(6);
            my_style = workbook.createCellStyle();
            my_style.setAlignment(my_style.ALIGN_RIGHT);
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)1);

            // Formatted with one decimal, so a sum of 16.8 is written as the text "16.8".
            cell.setCellValue(String.format(Locale.KOREA, "%.1f", mdTotalDist));
            cell.setCellStyle(my_style);
            cell = new_row.createCell(7);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)0);
            my_style.setBorderBottom((short)1);

            cell.setCellStyle(my_style);
            cell = new_row.createCell(8);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)0);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);
            cell = new_row.createCell(9);
            my_style = workbook.createCellStyle();
            my_style.setBorderTop((short)1);
            my_style.setBorderLeft((short)1);
            my_style.setBorderRight((short)1);
            my_style.setBorderBottom((short)1);
            cell.setCellStyle(my_style);

            // Each clone is appended at the end and the original at index 0 is then removed. With
            // two sheets A and B: [A,B] becomes [B,A'] and then [A',B'], which keeps the order but
            // swaps in copies.
            workbook.cloneSheet(0);
            workbook.removeSheetAt(0);

            workbook.cloneSheet(0);
            workbook.removeSheetAt(0);
            // Renames the two sheets by index, which needs at least two sheets after the rotation.
            workbook.setSheetName(0, "업무용차량운행기록부");
            workbook.setSheetName(1, "사용방법");

            // Writes the workbook under the base name plus a timestamp; the template copy is
            // deleted later by writeLogFile.
            saveExcelFile(workbook, "운행기록");

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns true only after the whole workbook has been written. Write failures are logged and
     * give false, and errors on close are ignored.
     */
    private boolean saveExcelFile(HSSFWorkbook workbook, String file_name) {
        boolean isSuccess = false;
        Date MyDate = new Date(System.currentTimeMillis());

        // Name is base_yyyy.MM.dd.HH.mm.xls, so two exports in the same minute target the same
        // file and the later one overwrites it.
        mstrUploadFileName = file_name + "_" + DATE_FORMAT.format(MyDate);
        mstrUploadFileName = mstrUploadFileName + ".xls";

        File sdcardPath = Environment.getExternalStorageDirectory();
        File dir = sdcardPath;

        dir = new File(dir, Environment.DIRECTORY_DOWNLOADS + "/" + SUB_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The folder is created above if missing, so opening the output stream fails only for
        // other IO reasons.
        File file = new File(dir.getAbsoluteFile(), mstrUploadFileName);

        // 디버깅 확인을 위해서 저장하는 패스를 로그로 찍자

        FileOutputStream os = null;

        // os stays null if the stream cannot be opened, which the finally block checks before
        // closing.
        try {
            os = new FileOutputStream(file);
            workbook.write(os);
            Log.w("FileUtils", "Writing file" + file);
            isSuccess = true;
        } catch (IOException e) {
            Log.w("FileUtils", "Error writing " + file, e);
        } catch (Exception e) {
            Log.w("FileUtils", "Failed to save file", e);
        } finally {
            try {
                if (null != os) os.close();
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Removes the template copy so only the timestamped export stays in the folder; failures are
     * printed and ignored.
     */
    private void deleteDummyFile() {
        try {
            File sdcardPath = Environment.getExternalStorageDirectory();
            File dir = sdcardPath;

            dir = new File(dir, Environment.DIRECTORY_DOWNLOADS + "/" + SUB_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir.getAbsoluteFile(), "mileage_log.xls");
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One pager page: an index plus the entries that page's list shows.
     */
    static class ViewPagerData {
        public int index;
        public LinkedList<DriveLogData> list = new LinkedList<DriveLogData>();
    }

    /**
     * On BR_TOPBAR_SEARCH, starts a new navigation-info command, which runs the same chain as
     * onCreate through onSuccess and requestData.
     */
    final private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BR_TOPBAR_SEARCH".equals(intent.getAction())) {
                commandNaviInfo = new Command(mContext) {
                    @Override
                    public void doAction(Bundle arg0) throws NetworkException, JSONException {
                        naviInfoList = NaviInfoFacade.getInstance().get(Utils.getMACAddress(mContext));
                    }
                }.setOnCommandListener(MileageLogActivity.this).showWaitDialog(false, null).start();
            }
        }
    };

    /**
     * Unregisters the receiver registered in onCreate before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mLocalReceiver);
        super.onDestroy();
    }
}
