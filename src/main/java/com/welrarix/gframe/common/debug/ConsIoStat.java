/*
 * Console command that runs sar through "/cmd/runCmd" on each con node and then on each exe node
 * (sorted by name), reads CPU percentages from the last line of each reply, and prints them
 * sorted. Options are parsed with Commons CLI: -h prints usage and stops, and -s picks the sort
 * key. parse turns one reply into a StatInfo, and nodes whose request or parse fails are reported
 * and left out. The collected list is then sorted in ascending order by a comparator chosen from
 * the key.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;

public class ConsIoStat implements CmdAgent {

    /**
     * Finds a line containing "all" (any case) followed by six numbers that end the line, apart
     * from trailing whitespace. It captures the 1st, 3rd, 4th and 6th numbers as user, sys, iowait
     * and idle. For example, "all 2.50 0.00 1.20 0.30 0.00 96.00" gives 2.50, 1.20, 0.30 and
     * 96.00.
     */
    public static Pattern pIoStat = Pattern.compile(
            "all\\s+([\\d\\.]+)\\s+[\\d\\.]+\\s+([\\d\\.]+)\\s+([\\d\\.]+)\\s+[\\d\\.]+\\s+([\\d\\.]+)\\s*$",
            Pattern.CASE_INSENSITIVE);

    public String usage() {
        return
                "Usage: \n" +
                        "  iostat [-s <sortByName>] [-h]\n" +
                        "\n" +
                        "Definitions:\n" +
                        "  <sortByName>    specify name by which sort the iostat result list  \n" +
                        "                  valid name list: user,sys,iowait,idle \n" +
                        "            -h    print Usage info \n" +
                        "Example:\n" +
                        "  iostat -s idle\n" +
                        "";
    }

    @Override
    public void process(String CmdParamStr, CmdContext context)
            throws Exception {

        // The command word remains in args, and BasicParser keeps such non-option tokens as plain
        // arguments.
        String[] args = CmdParamStr.split("\\s+");
        Options opts = new Options();
        opts.addOption("s", true, "sort");
        opts.addOption("h", false, "sort");

        CommandLineParser parser = new BasicParser();
        // An unknown option such as -x makes parse throw, and the exception propagates out of
        // process.
        CommandLine cl = parser.parse(opts, args);
        if (cl.hasOption("h")) {
            System.out.println(usage());
            return;
        }

        // Without -s, the list is sorted by iowait.
        String sortOpt = "iowait";
        if (cl.hasOption("s")) {
            sortOpt = cl.getOptionValue("s");
        }

        List<StatInfo> statInfos = new ArrayList<>();
        System.out.println();
        List<String> nodeNames = Debug.getConNodeNames();
        for (String node : nodeNames) {
            SocketApi api = Debug.getConNodeApiByName(node);
            try {
                // Every node receives "sar" as the request body. If the request or the parse
                // fails, only that node is skipped.
                String ret = api.sendRequest("/cmd/runCmd", "sar");
                StatInfo info = parse(ret);
                info.setNodeName(node);
                statInfos.add(info);

            } catch (Exception e) {

                System.out.printf("Node: %s  -> iowait  failed! ,error: %s \n", node, e.toString());

            }
        }
        nodeNames = Debug.getExecNodeNames();
        Collections.sort(nodeNames);
        for (String node : nodeNames) {
            SocketApi api = Debug.getExeNodeApiByName(node);
            try {
                String ret = api.sendRequest("/cmd/runCmd", "sar");
                StatInfo info = parse(ret);
                info.setNodeName(node);
                statInfos.add(info);

            } catch (Exception e) {

                System.out.printf("Node: %s  -> iowait  failed! ,error: %s \n", node, e.toString());

            }
        }

        Comparator<StatInfo> comp = null;

        // Any key other than user, sys or iowait, including a misspelled one, falls to the default
        // and sorts by idle.
        switch (sortOpt) {
            case "user":
                // Every comparator orders ascending, so the node with the lowest value prints
                // first.
                comp = new Comparator<StatInfo>() {
                    @Override
                    public int compare(StatInfo s1, StatInfo s2) {
                        if (s1.getUser() > s2.getUser())
                            return 1;
                        else if (s1.getUser() < s2.getUser())
                            return -1;
                        return 0;
                    }
                };
                break;
            case "sys":
                comp = new Comparator<StatInfo>() {
                    @Override
                    public int compare(StatInfo s1, StatInfo s2) {
                        if (s1.getSys() > s2.getSys())
                            return 1;
                        else if (s1.getSys() < s2.getSys())
                            return -1;
                        return 0;


                    }
                };
                break;
            case "iowait":
                comp = new Comparator<StatInfo>() {
                    @Override
                    public int compare(StatInfo s1, StatInfo s2) {
                        if (s1.getIowait() > s2.getIowait())
                            return 1;
                        else if (s1.getIowait() < s2.getIowait())
                            return -1;
                        return 0;

                    }
                };
                break;
            default:
                comp = new Comparator<StatInfo>() {
                    @Override
                    public int compare(StatInfo s1, StatInfo s2) {
                        if (s1.getIdle() > s2.getIdle())
                            return 1;
                        else if (s1.getIdle() < s2.getIdle())
                            return -1;
                        return 0;

                    }
                };
                break;
        }

        // Collections.sort is stable, so nodes with equal values keep their collection order: con
        // nodes first, then sorted exe nodes.
        Collections.sort(statInfos, comp);

        for (StatInfo info : statInfos) {

            // Each %c receives '%', which prints a literal percent sign after the value.
            System.out.printf("%24s  user:%6.2f%c  sys:%6.2f%c  iowait:%6.2f%c  idle:%6.2f%c \n",
                    info.getNodeName(), info.getUser(), '%',
                    info.getSys(), '%',
                    info.getIowait(), '%',
                    info.getIdle(), '%');
        }
    }

    /**
     * Trimming first stops trailing newlines from leaving an empty last element, so the last real
     * line is matched. A trailing carriage return is absorbed by the pattern's \s*. A line that
     * does not match throws, with the whole reply in the message.
     */
    private StatInfo parse(String ret) throws Exception {

        StatInfo info = new StatInfo();
        String[] lines = ret.trim().split("\\n");
        String line = lines[lines.length - 1];

        Matcher m = pIoStat.matcher(line);

        if (m.find()) {
            info.setUser(Double.valueOf(m.group(1)));
            info.setSys(Double.valueOf(m.group(2)));
            info.setIowait(Double.valueOf(m.group(3)));
            info.setIdle(Double.valueOf(m.group(4)));
            return info;
        } else {
            throw new Exception("Not match from " + ret);
        }
    }


    /**
     * Mutable holder for one node's name and four percentages. As a non-static inner class, each
     * instance belongs to a ConsIoStat object.
     */
    public class StatInfo {
        private String nodeName;
        private double user;
        private double sys;
        private double iowait;
        private double idle;

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public double getUser() {
            return user;
        }

        public void setUser(double user) {
            this.user = user;
        }

        public double getSys() {
            return sys;
        }

        public void setSys(double sys) {
            this.sys = sys;
        }

        public double getIowait() {
            return iowait;
        }

        public void setIowait(double iowait) {
            this.iowait = iowait;
        }

        public double getIdle() {
            return idle;
        }

        public void setIdle(double idle) {
            this.idle = idle;
        }
    }
}
