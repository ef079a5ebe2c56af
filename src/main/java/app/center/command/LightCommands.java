/*
 * Encodes lighting and curtain control commands into a compact binary payload and can wrap that
 * payload in a hex-text serial frame. Every build method except buildScene starts with begin,
 * which writes the opcode and a target block. It then appends a direction byte and big-endian
 * 16-bit values as the command needs. The String methods pass the payload to frame, which prepends
 * a two-byte device address and a one-byte length and renders the result as space-separated hex
 * through TlvData.
 */
package app.center.command;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 串口灯光控制指令助手类
 * <p>
 * byte[] 形式为指令内容：操作码、目标(设备序列号，或房间和分组)、参数，
 * 保存到串口扩展配置的TLV中；String 形式为加上串口设备地址(DA)和长度后的十六进制文本。
 * 操作码的值与界面中的指令代码一致(代码 = 操作码 * 256 + 方向)。
 */
public class LightCommands {

    public static final byte OP_POWER = 0x01;
    public static final byte OP_POWER_SAVINGS = 0x02;
    public static final byte OP_OPEN_WAY = 0x03;
    public static final byte OP_TRANS_TIME = 0x05;
    public static final byte OP_SPEED_PERCENT = 0x06;
    public static final byte OP_SWITCH_TIME = 0x07;
    public static final byte OP_KELVIN = 0x09;
    public static final byte OP_SPEED = 0x0A;
    public static final byte OP_FADE_TIME = 0x0B;
    public static final byte OP_SCENE = 0x0C;

    /** 目标为单个设备(序列号) */
    public static final byte TARGET_DEVICE = 0x00;
    /** 目标为房间及分组 */
    public static final byte TARGET_GROUP = 0x01;

    // ---- byte[] 形式 ----

    /** 开/关 (菜单 0/1) */
    public static byte[] buildPower(String sn, short room, short subgroup, boolean on) {
        ByteArrayOutputStream out = begin(OP_POWER, sn, room, subgroup);
        // One value byte follows the target: 1 for on and 0 for off.
        out.write(on ? 1 : 0);
        return out.toByteArray();
    }

    /** 菜单 5 */
    public static byte[] buildPowerSavings(String sn, short room, short subgroup) {
        return begin(OP_POWER_SAVINGS, sn, room, subgroup).toByteArray();
    }

    /** 菜单 11 */
    public static byte[] buildOpenWay(String sn, short room, short subgroup) {
        return begin(OP_OPEN_WAY, sn, room, subgroup).toByteArray();
    }

    /** 执行场景 */
    public static byte[] buildScene(int sceneId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(OP_SCENE);
        // The scene id is written as two bytes, so only its low 16 bits survive. Scene 300 gives
        // the payload 0C 01 2C.
        writeShort(out, sceneId);
        return out.toByteArray();
    }

    /** 色温步进速度 (菜单 9/10，代码 10) */
    public static byte[] buildSpeed(String sn, short room, short subgroup, boolean up, short seconds) {
        ByteArrayOutputStream out = begin(OP_SPEED, sn, room, subgroup);
        // The direction byte is 0 for up and 1 for down. buildSpeedPercent, buildSwitchTime and
        // buildFadeTime use the same convention.
        out.write(up ? 0 : 1);
        writeShort(out, seconds);
        return out.toByteArray();
    }

    /** 亮度步进速度 (菜单 3/4，代码 6) */
    public static byte[] buildSpeedPercent(String sn, short room, short subgroup, boolean up, short rawSpeed) {
        ByteArrayOutputStream out = begin(OP_SPEED_PERCENT, sn, room, subgroup);
        out.write(up ? 0 : 1);
        writeShort(out, rawSpeed);
        return out.toByteArray();
    }

    /** 亮度及渐变时间 (菜单 2，代码 5) */
    public static byte[] buildTransTime(String sn, short room, short subgroup, short level, short transTime) {
        ByteArrayOutputStream out = begin(OP_TRANS_TIME, sn, room, subgroup);
        // Level and then transition time, each two bytes big-endian. Level 50 with time 10 appends
        // 00 32 00 0A.
        writeShort(out, level);
        writeShort(out, transTime);
        return out.toByteArray();
    }

    /** 亮度步进及渐变时间 (菜单 6/7，代码 0x0700/0x0701) */
    public static byte[] buildSwitchTime(String sn, short room, short subgroup, boolean up, short speed, short transTime) {
        ByteArrayOutputStream out = begin(OP_SWITCH_TIME, sn, room, subgroup);
        out.write(up ? 0 : 1);
        writeShort(out, speed);
        writeShort(out, transTime);
        return out.toByteArray();
    }

    /** 色温及渐变时间 (菜单 8，代码 9) */
    public static byte[] buildKelvin(String sn, short room, short subgroup, short kelvin, short transTime) {
        ByteArrayOutputStream out = begin(OP_KELVIN, sn, room, subgroup);
        writeShort(out, kelvin);
        writeShort(out, transTime);
        return out.toByteArray();
    }

    /** 色温步进及渐变时间 (菜单 12/13，代码 0x0B00/0x0B01) */
    public static byte[] buildFadeTime(String sn, short room, short subgroup, boolean up, short speed, short transTime) {
        ByteArrayOutputStream out = begin(OP_FADE_TIME, sn, room, subgroup);
        out.write(up ? 0 : 1);
        writeShort(out, speed);
        writeShort(out, transTime);
        return out.toByteArray();
    }

    // ---- String 形式 (带串口设备地址) ----

    public static String curtainMove(short addr, String sn, short room, short subgroup, boolean on) {
        // The curtain wrappers reuse the light payloads: move is the power command, stop the
        // power-savings command, and setting the open-way command.
        return frame(addr, buildPower(sn, room, subgroup, on));
    }

    public static String curtainStop(short addr, String sn, short room, short subgroup) {
        return frame(addr, buildPowerSavings(sn, room, subgroup));
    }

    public static String curtainSetting(short addr, String sn, short room, short subgroup) {
        return frame(addr, buildOpenWay(sn, room, subgroup));
    }

    public static String speedCommand(short addr, String sn, short room, short subgroup, boolean up, short speed) {
        return frame(addr, buildSpeed(sn, room, subgroup, up, speed));
    }

    public static String levelSpeed(short addr, String sn, short room, short subgroup, boolean up, short rawSpeed) {
        return frame(addr, buildSpeedPercent(sn, room, subgroup, up, rawSpeed));
    }

    public static String levelTransTime(short addr, String sn, short room, short subgroup, short level, short transTime) {
        return frame(addr, buildTransTime(sn, room, subgroup, level, transTime));
    }

    public static String levelStepTransTime(short addr, String sn, short room, short subgroup, boolean up, short speed, short transTime) {
        return frame(addr, buildSwitchTime(sn, room, subgroup, up, speed, transTime));
    }

    public static String kelvinTransTime(short addr, String sn, short room, short subgroup, short kelvin, short transTime) {
        return frame(addr, buildKelvin(sn, room, subgroup, kelvin, transTime));
    }

    public static String kelvinStepTransTime(short addr, String sn, short room, short subgroup, boolean up, short speed, short transTime) {
        return frame(addr, buildFadeTime(sn, room, subgroup, up, speed, transTime));
    }

    public static String sceneExecute(short addr, int sceneId) {
        return frame(addr, buildScene(sceneId));
    }

    // ---- 内部 ----

    /**
     * 写入操作码和目标：序列号不为空时为设备，否则为房间及分组
     */
    private static ByteArrayOutputStream begin(byte op, String sn, short room, short subgroup) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(op);
        // Any non-null sn, even an empty one, selects the device target; only null falls back to
        // room and subgroup.
        if (sn != null) {
            byte[] snBytes = sn.getBytes(StandardCharsets.US_ASCII);
            out.write(TARGET_DEVICE);
            // Only the low 8 bits of the length are written, so it matches the byte count only up
            // to 255. Characters outside ASCII become '?' in the encoded bytes.
            out.write(snBytes.length);
            out.write(snBytes, 0, snBytes.length);
        } else {
            out.write(TARGET_GROUP);
            // write(int) keeps only the low eight bits, so room and subgroup take one byte each;
            // room 300 is sent as 0x2C.
            out.write(room);
            out.write(subgroup);
        }
        return out;
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // High byte first: 0x1234 gives 12 34, and a negative short keeps its two's-complement
        // bits, so -1 gives FF FF.
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * 串口帧：设备地址(2字节) + 长度(1字节) + 指令内容，以空格分隔的十六进制文本
     */
    private static String frame(short addr, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: buildPower(null, 0, 5, true) is 01 01 00 05 01, and with address 0x0102 the
        // framed bytes are 01 02 05 01 01 00 05 01 before hex conversion.
        writeShort(out, addr);
        // The length byte counts only the payload, not the address or the length itself.
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        return TlvData.toHex(out.toByteArray(), " ");
    }
}
