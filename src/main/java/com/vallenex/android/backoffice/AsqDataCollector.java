package com.vallenex.android.backoffice;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;

import java.util.Map;
import java.util.Set;

/**
 * 	AsqDataCollector class response for collection and parsing data retrieved by <b>ASQ requests</b>.<br>
 * 	Usually ASQ requests provide a data where every row has complete data record. <br>
 * 	This class provides fully parsed data and a data object per every row.<br>
 * 	Also it provides parsed data object per every column from selected row.<br>
 *
 */
public class AsqDataCollector {
    private static final String TAG = AsqDataCollector.class.getSimpleName();

    private String asqTitle = "";
    private String version = "";
    private boolean status = false;
    private int nResults = 0;  // number of results
    private int nCol = 0;       // number of columns
    private int nRow = 0;       // number of rows
    private int size = 0;
    private int maxRowSize = 0;
    private String[] asqDataList = {};

    private static final String STR_SEPARATOR = "\\|";

    /**
     * Constructs AsqDataCollector object
     */
    public AsqDataCollector() {
    }



    /**
     * parse standard API text response for ASQ request
     * @param textDataArray text format
     * @return status
     */
    private boolean extractAsqDataPortion(String textDataArray) {
        // The result is always true: both early exits and the normal path report success.
        boolean status = true;

        // Line layout: 0 title, 1 version, 2 status, 3 results, 4 columns, 5 rows, 6 size, 7
        // skipped, data from line 8 on.
        String[] dataRows = textDataArray.split("\n");
        asqDataList = new String[0];

        // Exit if no data portion is provided. etc the string is corrupted
        if (dataRows.length < 9)
            return true;

        // Get the number of ASQ data rows
        int nRows = 0;
        String[] rowValue = dataRows[5].split("=");
        if (rowValue.length >= 2) {
            // A non-numeric count throws NumberFormatException out of invokeAsqRequest.
            nRows = Integer.parseInt(rowValue[1]);
        }
        if (nRows <= 0)
            return true;

        // Do not read past the lines actually present in the response
        nRows = Math.min(nRows, dataRows.length - 8);

        asqDataList = new String[nRows];

        // Store data ROWS
        for (int i = 0 ; i < nRows ; i++) {
            asqDataList[i] = dataRows[i+8];
        }

        return status;
    }



    /**
     * parse standard API text response for ASQ request
     * @param textDataArray text format
     * @return status
     */
    private boolean extractAsqHeaderData(String textDataArray) {
        boolean status = true;

        String[] responsedata = textDataArray.split("\n");

        // get TITLE
        this.asqTitle = "";
        String[] titleValue;
        if (responsedata.length >= 1) {
            // The title is the first text between angle brackets, so "<ABC> x" gives "ABC".
            titleValue = responsedata[0].split("[<>]");
            if (titleValue.length >= 2) {
                this.asqTitle = titleValue[1];
            }
        }

        // get Version Number
        this.version = "";
        String[] verValue;
        if (responsedata.length >= 2) {
            verValue = responsedata[1].split("=");
            if (verValue.length >= 2) {
                this.version = verValue[1];
            }
        }

        // STATUS
        this.status = false;
        String[] staValue;
        if (responsedata.length >= 3) {
            staValue = responsedata[2].split("=");
            if (staValue.length >= 2) {
                // Only the exact lowercase value "pass" counts as success; any other value leaves
                // status false.
                if (staValue[1].compareTo("pass") == 0)
                    this.status = true;
            }
        }

        // Number of results
        this.nResults = 0;
        String[] rowValue;
        if (responsedata.length >= 4) {
            rowValue = responsedata[3].split("=");
            if (rowValue.length >= 2) {
                // Each numeric header field throws NumberFormatException on a non-numeric value.
                nResults = Integer.parseInt(rowValue[1]);
            }
        }

        // Number of columns
        this.nCol = 0;
        String[] colValue;
        if (responsedata.length >= 5) {
            colValue = responsedata[4].split("=");
            if (colValue.length >= 2) {
                nCol = Integer.parseInt(colValue[1]);
            }
        }

        // Number of rows
        this.nRow = 0;
        String[] irowValue;
        if (responsedata.length >= 6) {
            irowValue = responsedata[5].split("=");
            if (irowValue.length >= 2) {
                nRow = Integer.parseInt(irowValue[1]);
            }
        }

        // Size
        this.size = 0;
        String[] sizeValue;
        if (responsedata.length >= 7) {
            sizeValue = responsedata[6].split("=");
            if (sizeValue.length >= 2) {
                size = Integer.parseInt(sizeValue[1]);
            }
        }

        // Max row size, read from the same line as the size
        this.maxRowSize = 0;
        String[] maxSizeValue;
        if (responsedata.length >= 7) {
            // This reads line 6 again, so maxRowSize always equals size.
            maxSizeValue = responsedata[6].split("=");
            if (maxSizeValue.length >= 2) {
                maxRowSize = Integer.parseInt(maxSizeValue[1]);
            }
        }

        return status;
    }




    /**
     * Gets the ASQ request status
     * @return status
     */
    public boolean isAsqStatus() {
        return status;
    }


    /**
     * Gets the raw data for selected row
     * @param row number
     * @return the selected row <b>raw</b> data with delimiters ("|")
     */
    public String getDataRow(int row) {
        String selectedRowData = "";

        // A negative row is not rejected and throws ArrayIndexOutOfBoundsException.
        if (asqDataList.length > row) {
            selectedRowData = asqDataList[row];
        }

        return selectedRowData;
    }


    /**
     * Gets the number of data rows from ASQ response
     * @return number of data rows
     */
    public int getNumDataRows() {
        return asqDataList.length;
    }



    /**
     * Gets the data row where every value is separated
     * @param row number
     * @return {@link String}[<b>raw data</b>] where every value is separated or assigned with available value
     */
    public String[] getParsedRowData(int row) {
        String[] rowData = {};

        if (asqDataList.length > row) {
            // The first field of each row is dropped; only the text after the first "|" is split
            // into values.
            String[] splitval = asqDataList[row].split(STR_SEPARATOR,2);
            if (splitval.length > 1) {
                // Trailing empty values are dropped by split, so "k|a||" yields just ["a"].
                rowData = splitval[1].split(STR_SEPARATOR);
            }
        }

        return rowData;
    }


    /**
     * Gets the value from selected data row and column number (for tables)
     * @param row number
     * @param col number
     * @return {@link String} single value if exists
     */
    public String getItemFromRowData(int row, int col) {
        String itemString = "";

        if (asqDataList.length > row) {
            String[] splitval = asqDataList[row].split(STR_SEPARATOR,2);
            if (splitval.length > 1) {
                String[] rowData = splitval[1].split(STR_SEPARATOR);
                // The column index counts from the first value after the leading field.
                if (rowData.length > col)
                    itemString = rowData[col];
            }
        }

        return itemString;
    }


    /**
     * Clear ASQ response data
     */
    public void cleardata() {
        asqDataList = new String[0];
    }


    /**
     * Invoke an ASQ request and parse the received data
     * @param httpPath URL path with concatenated query parameters
     * @param args additional ASQ request parameters
     */
    public void invokeAsqRequest(String httpPath, Map<String,String> args) {

        if (args != null) {
            Set<String> keys = args.keySet();
            for (String key : keys) {
                // Values are appended without URL encoding, and map order decides parameter order.
                httpPath = httpPath + "&" + key + "=" + args.get(key);
            }
        }
        ItvLog.d(TAG, "invokeAsqRequest Request : " + httpPath);

        if (!httpPath.isEmpty()) {
            String asqResponse;
            // The response must not be null, since isEmpty is called on it.
            asqResponse = ItvSession.getInstance().getEdgeManager().getAsqData(httpPath);
            if (!asqResponse.isEmpty()) {
                ItvLog.d(TAG, "invokeAsqRequest : ASQ Data received:" + asqResponse);

                // The header is parsed before the rows; a row count of zero leaves no rows.
                extractAsqHeaderData(asqResponse);
                extractAsqDataPortion(asqResponse);
            }
            else {
                ItvLog.d(TAG , "invokeAsqRequest : No ASQ Data received:");
            }
        }
    }

}
