/*
 * Brings up an extra IPv4 address as alias ":1" on a host network interface by running ifconfig
 * through sudo. getDevice(String) runs ifconfig, splits its output into per-interface blocks,
 * records each block's address and mask, and turns hex masks into dotted form with IpV4Util. It
 * then picks the interface whose subnet holds the target address, or the first usable one.
 * addIPUtil puts the chosen name and mask into the command and logs the process output through
 * RuntimeUtil. The deprecated no-argument getDevice only reads the first two output lines.
 */
package com.welrarix.gframe.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 主机虚拟IP添加<br>
 * 未使用使用命令<sudo chmod u+s /sbin/ifconfig或permission denied
 */
public class AddIpUtil {

    private static Log log = LogFactory.getFactory().getInstance(AddIpUtil.class);

    /**
     * 未使用使用命令<sudo chmod u+s /sbin/ifconfig或permission denied
     */
    static String setUID = "sudo chmod u+s /sbin/ifconfig";

    public static void addIPUtil(String ip) throws IOException {
        log.debug("准备执行添加IP[" + ip + "]");
        String[] device = getDevice(ip);
        String command = "sudo /sbin/ifconfig " + device[0] + ":1 " + ip + " netmask " + device[1] + " up";
        // Splitting on whitespace yields the argument array RuntimeUtil.run takes; it relies on
        // the name, address and mask containing no spaces.
        String[] cmds = command.split("\\s+");
        log.info("准备执行执指令：" + command);
        Process pr = RuntimeUtil.run(null, null, cmds);
        log.info(RuntimeUtil.readStringReader(pr, false));
    }

    /**
     * eth1 Link encap:Ethernet inet addr:10.37.129.99
     * Bcast:10.37.129.255 Mask:255.255.255.0 <br>
     * 
     * @return device[0]设备名称 device[1]掩码
     * @throws IOException
     */
    @Deprecated
    private static String[] getDevice() throws IOException {
        // Assumes line one begins with the interface name up to the first space, and line two
        // carries "Mask:"; reading stops after line two, so only the first listed interface is
        // seen.
        String[] device = new String[2];// 返回值的第一个为name
        Process p = Runtime.getRuntime().exec("ifconfig");
        BufferedReader bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        int i = 0;
        while ((line = bufr.readLine()) != null) {
            i++;
            if (i == 1) {
                // A first line with no space gives index -1, and the substring call then throws
                // StringIndexOutOfBoundsException.
                int index = line.indexOf(" ");
                device[0] = line.substring(0, index);
                log.debug("获取设备名称[" + device[0] + "]");
            }
            if (i == 2) {
                // Requiring a position above 0 excludes a line that starts with "Mask:"; in that
                // case, or when it is absent, device[1] stays null.
                if (line.indexOf("Mask:") > 0) {
                    device[1] = line.substring(line.indexOf("Mask:") + 5);
                    log.debug("获Mask:[" + device[1] + "]");
                }
                break;
            }
        }
        bufr.close();
        return device;
    }

    /**
     * 使用新的实现确定需要添加的掩码
     * 
     * @return device[0]设备名称 device[1]掩码
     * @throws IOException
     */

    public static String[] getDevice(String targetIp) throws IOException {
        String[] device = new String[2];// 返回值的第一个为name
        Process p = Runtime.getRuntime().exec("ifconfig");
        BufferedReader bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        // With matches(), a line counts as an interface header only when it starts with a
        // non-blank run followed by whitespace; indented detail lines fail \S+ at their first
        // character and attach to the current Device.
        String newDevRegstr = "\\S+\\s+.*";// 网口开始一行记录
        Pattern newDevPattern = Pattern.compile(newDevRegstr, Pattern.CASE_INSENSITIVE);
        // IPV4_REGEX matches a dotted quad with each part 0 to 255; MASK_REGEX also accepts a
        // 10-character hex token such as 0xffffff00, and HEXMASK_REGEX tells the two mask forms
        // apart.
        final String IPV4_REGEX = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        final String MASK_REGEX = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)|([A-Fa-fx0-9]{10})";
        final String HEXMASK_REGEX = "([A-Fa-fx0-9]{10})";
        Pattern ipRegex = Pattern.compile(IPV4_REGEX, Pattern.CASE_INSENSITIVE);
        Pattern maskRegex = Pattern.compile(MASK_REGEX, Pattern.CASE_INSENSITIVE);
        Pattern hexmaskRegex = Pattern.compile(HEXMASK_REGEX, Pattern.CASE_INSENSITIVE);
        List<Device> devList = new ArrayList<Device>();
        Device dev = null;
        while ((line = bufr.readLine()) != null) {
            Matcher matcher = newDevPattern.matcher(line);// 寻找设备名称
            if (matcher.matches()) {
                dev = new Device();// 一行匹配就是一个网口开始
                // The name is the text before the first space; a trailing colon, as in a header
                // like "eth0: flags=...", is stripped so both header styles give the same name.
                int index = line.indexOf(" ");
                String devName = line.substring(0, index);
                if (devName.endsWith(":")) {
                    devName = devName.substring(0, devName.length() - 1);// 去掉冒号
                }
                dev.setName(devName);
                log.debug("获取网络设备名称[" + dev.getName() + "]");
                devList.add(dev);
            }
            // 开始网口参数获取
            if (dev == null) {
                continue;
            }
            // "inet addr:10.228.60.94  Bcast:10.228.60.255  Mask:0xffffff00"
            // linux中就是inet开头的,并且是第一个
            int inet_idx = line.toLowerCase().indexOf("inet");
            if (inet_idx != -1) {
                String inetstr = line.substring(inet_idx);
                Matcher ipMatcher = ipRegex.matcher(inetstr);
                if (ipMatcher.find()) {
                    dev.setIp(ipMatcher.group());
                }
            }
            // 获取掩码
            int mask_idx = line.toLowerCase().indexOf("mask");
            // Starting at "mask" skips the address and broadcast values earlier on the line, and
            // also catches the "netmask" spelling.
            if (mask_idx != -1) {
                String maskstr = line.substring(mask_idx);
                Matcher maskMatcher = maskRegex.matcher(maskstr);
                // At each position the dotted alternative is tried first; for "Mask:0xffffff00" it
                // fails on the hex text and the 10-character hex alternative matches "0xffffff00".
                if (maskMatcher.find()) {
                    String mask = maskMatcher.group();
                    Matcher hexmaskMatcher = hexmaskRegex.matcher(mask);
                    // 16进制需要确定是否需要进行转换
                    if (hexmaskMatcher.matches()) {
                        mask = IpV4Util.hextoip(mask);
                    }
                    dev.setMask(mask);
                    // A device becomes valid only once a mask is parsed, so an interface block
                    // with an address but no mask line is never chosen.
                    dev.setVaild(true);
                }
            }
        }
        bufr.close();
        List<Device> validDevList = new ArrayList<Device>();
        for (Device vdev : devList) {
            // Loopback is excluded by exact string comparison with its dotted form.
            if (vdev.isVaild() && !vdev.getIp().equals("127.0.0.1")) {
                validDevList.add(vdev);
                log.debug("有效网卡:" + vdev);
            }
        }
        // 如果有有效的网卡数据，进行掩码计算
        if (StringUtils.isNotBlank(targetIp)) {
            for (Device vdev : validDevList) {
                if (IpV4Util.checkSameSegment(targetIp, vdev.getIp(), vdev.getMask())) {
                    device[0] = vdev.getName();
                    device[1] = vdev.getMask();
                    return device;
                }
            }
        }
        // 没有找到合适的网卡设备就使用第一个
        if (validDevList.size() > 0) {
            device[0] = validDevList.get(0).getName();
            device[1] = validDevList.get(0).getMask();
            return device;
        }
        throw new RuntimeException("无法找到合适的网卡进行添加IP:" + targetIp);
    }

    /**
     * Mutable holder for one interface block of the ifconfig output, filled field by field as its
     * lines are parsed.
     */
    static class Device {

        String name;

        String ip;

        String mask;

        boolean isVaild;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMask() {
            return mask;
        }

        public void setMask(String mask) {
            this.mask = mask;
        }

        public boolean isVaild() {
            return isVaild;
        }

        public void setVaild(boolean isVaild) {
            this.isVaild = isVaild;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        @Override
        public String toString() {
            return "Device [name=" + name + ", ip=" + ip + ", mask=" + mask + ", isVaild=" + isVaild + "]";
        }

    }

    /**
     * Manual check: resolves the interface for a sample target, replays the inet and mask regexes
     * on a fixed ifconfig-style line, and compares two addresses under a dotted and a hex mask.
     */
    public static void main(String[] args) throws IOException {
        String[] devices = AddIpUtil.getDevice("203.0.113.99");
        System.out.println("device:" + devices[0] + " Mask:" + devices[1]);

        System.out.println(IpV4Util.checkSameSegmentByDefault("192.168.3.111", "192.168.2.112"));

        String line = "  inet addr:10.228.60.94  Bcast:10.228.60.255  Mask:0xffffff00";
        final String IPV4_REGEX = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        final String MASK_REGEX = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)|([A-Fa-fx0-9]{10})";
        final String HEXMASK_REGEX = "([A-Fa-fx0-9]{10})";
        Pattern ipRegex = Pattern.compile(IPV4_REGEX, Pattern.CASE_INSENSITIVE);
        Pattern maskRegex = Pattern.compile(MASK_REGEX, Pattern.CASE_INSENSITIVE);
        Pattern hexmaskRegex = Pattern.compile(HEXMASK_REGEX, Pattern.CASE_INSENSITIVE);
        // This pattern matches only the hex form, so on the sample line MASK2 logs the same
        // "0xffffff00" token that MASK1 finds through the combined pattern.
        final String IPVALUE_REGEX = "([A-Fa-fx0-9]{10})";
        Pattern ipValurRegex = Pattern.compile(IPVALUE_REGEX, Pattern.CASE_INSENSITIVE);

        log.debug(">>>>" + line);
        int inet_idx = line.toLowerCase().indexOf("inet");
        if (inet_idx != -1) {
            String inetstr = line.substring(inet_idx);
            Matcher ipMatcher = ipRegex.matcher(inetstr);
            if (ipMatcher.find()) {
                log.debug(">>>>" + ipMatcher.group(0));
                log.debug("IP<<<<" + ipMatcher.group());
            }
        }
        int mask_idx = line.toLowerCase().indexOf("mask");
        if (mask_idx != -1) {
            String maskstr = line.substring(mask_idx);
            log.debug(">>>>" + maskstr);
            Matcher maskMatcher = maskRegex.matcher(maskstr);
            if (maskMatcher.find()) {
                log.debug(">>>>" + maskMatcher.group(0));
                log.debug("MASK1<<<<" + maskMatcher.group());
            }
            Matcher ipValurMatcher = ipValurRegex.matcher(maskstr);
            if (ipValurMatcher.find()) {
                log.debug(">>>>" + ipValurMatcher.group(0));
                log.debug("MASK2<<<<" + ipValurMatcher.group());
            }
        }
        String ip1 = "192.168.1.22";
        String ip2 = "192.168.3.23";
        String mask = "255.255.255.0";
        String mask2 = "0xffff0000";
        System.out.println(IpV4Util.hextoip(mask2));
        System.out.println(IpV4Util.checkSameSegment(ip1, ip2, IpV4Util.getIpV4Value(mask)));
        System.out.println(IpV4Util.checkSameSegment(ip1, ip2, IpV4Util.getIpV4Value(IpV4Util.hextoip(mask2))));
    }

}
