/*
 * Holds one static helper that builds a 16-byte command frame from four fixed bytes, the first
 * four token bytes and eight zero bytes, and passes it with the key to
 * BluetoothLeService.writeCharacteristic.
 */
package com.obroro.baolun.controller.lock;

import android.annotation.SuppressLint;

import com.obroro.baolun.common.BaseActivity;
import com.obroro.baolun.controller.bluetooth.BluetoothLeService;

/**
 * 蓝牙关锁结算。车锁关上后查询电量，车锁以02 02帧回答(电量在第4字节)，界面据此结束订单。
 */
@SuppressLint("Registered")
public class CloseAccountByBluetoothActivity extends BaseActivity {

    /**
     * 发送查询电量指令：02 01 01 01 + 4字节令牌，补零到16字节，用key加密
     */
    public static boolean getBattery(BluetoothLeService service, byte[] token, byte[] key) {
        // Returns false without writing when any argument is null; otherwise it returns whatever
        // writeCharacteristic returns. token needs at least four bytes or indexing throws, and
        // bytes past the fourth are ignored.
        if (service == null || token == null || key == null)
            return false;
        return service.writeCharacteristic(new byte[]{0x02, 0x01, 0x01, 0x01, token[0], token[1], token[2], token[3],
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, key);
    }
}
