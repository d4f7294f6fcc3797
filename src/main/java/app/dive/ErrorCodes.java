/*
 * Maps numeric error codes from 9500 upward to the string resource ids used in error dialogs.
 */
package app.dive;

import com.brilalix.divemateusb.R;

public class ErrorCodes {

    public static int getErrorStringRes(int code) {
        int id = R.string.dlg_error_dc;
        int idx = code - 9500;
        // Codes at or past the end of the table fall back to the generic error string. For
        // example, 9513 gives index 13 and the Bluetooth message, while 9520 gives index 20 and
        // the fallback.
        if (idx < stringIdTable.length) id = stringIdTable[idx];

        return id;
    }

    // indexed by error code minus 9500
    public static int[] stringIdTable = {
        0,                                      // 9500
        R.string.dlg_dev_func_usbhost_body,     // 9501
        R.string.dlg_security_problem,          // 9502
        R.string.dlg_transfer_stopped,          // 9503
        R.string.dlg_error_dc,                  // 9504
        R.string.dlg_wrong_dc,                  // 9505
        R.string.dlg_android_5_required,        // 9506
        R.string.dlg_error_mtp,                 // 9507
        R.string.dlg_error_dc,                  // 9508
        R.string.dlg_error_dc,                  // 9509
        R.string.dlg_error_dc_wo_pc_mode,       // 9510
        R.string.dlg_error_dc_ir_wo_pc_mode,    // 9511
        R.string.dlg_error_dc_hub,              // 9512
        R.string.dlg_error_dc_bluetooth,        // 9513
        R.string.dlg_error_dc_suuntobt,         // 9514
        R.string.dlg_error_dc_garminbt,         // 9515
    };
}
