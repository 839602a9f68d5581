/*
 * Parses a flow design XML file into component proxies and connectors, groups the components, and
 * turns the groups into a mapping XML that a WorkFlowBuilder parses; getWorkFlow then asks that
 * builder for WorkFlow instances. parseFlow must run after setFlowFilePath and before getWorkFlow.
 * It reads the file (readDesign, readConnector, then the connector indexes), and classify then
 * groups the components and writes xml. The indexes srcConnMap (incoming connectors, keyed by
 * target id) and descConnMap (outgoing connectors, keyed by source id) are shared by grouping, XML
 * generation and the getters and setters. clone shares every collection with the original.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.model.BaseConnector;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.model.ComponentRelation;
import com.welrarix.script.Script;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 封装流程，主要是给流程中所有的组件配置文件列表
 * 
 */
public class FlowInfo
{

  private static Log log = LogFactory.getFactory().getInstance(FlowInfo.class);
  public static final int FLOW_TYPE_ACTIVE = 1; // 主动流程，含主动组件
  public static final int FLOW_TYPE_EXECUTE = 2; // 被动流程
  /**
   * Ids added here stay until clearGlobalQuoteIdSet is called; the getter returns the live set,
   * and clone shares the same set.
   */
  private Set<String> globalQuoteIdSet = new HashSet<String>();

  public void addGlobalQuoteId(String id)
  {
    globalQuoteIdSet.add(id);
  }

  public void clearGlobalQuoteIdSet()
  {
    globalQuoteIdSet.clear();
  }

  public Set<String> getGlobalQuoteIdSet()
  {
    return globalQuoteIdSet;
  }

  private String flowName; // 流程名

  private String flowParaFilePath; // 流程变量路径

  private String flowFilePath; // 流程文件路径

  /**
   * Starts as FLOW_TYPE_EXECUTE; readDesign switches it to FLOW_TYPE_ACTIVE as soon as any
   * activity has nodeType "active", and nothing there switches it back.
   */
  private int flowType = FLOW_TYPE_EXECUTE; // 流程类型 默认是被管流程

  /** 组件的配置文件列表，组件id到配置文件路径 */
  private Map<String, String> componentFileMap = new HashMap<String, String>();

  private List<String> paras = new ArrayList<String>();

  /**
   * A later putParaScript with the same key replaces the earlier script, so getScriptMapSize
   * counts distinct keys.
   */
  private Map<String, Script> parasScript = new HashMap<String, Script>();

  public void putParaScript(String key, Script script)
  {
    parasScript.put(key, script);
  }

  public Script getParaScript(String key)
  {
    return parasScript.get(key);
  }

  public int getScriptMapSize()
  {
    return parasScript.size();
  }

  public void addPara(String para)
  {
    paras.add(para);
  }

  public List<String> getParas()
  {
    return paras;
  }

  public void addComponentFile(String componentId, String componentFilePath)
  {
    componentFileMap.put(componentId, componentFilePath);
  }

  public String getComponentFilePath(String componentId)
  {
    return componentFileMap.get(componentId);
  }

  /**
   * @return the componentFileMap
   */
  public Map<String, String> getComponentFileMap()
  {
    return componentFileMap;
  }

  /**
   * 返回程名
   */
  public String getFlowName()
  {
    return flowName;
  }

  /**
   * 设置流程名称
   */
  public void setFlowName(String flowName)
  {
    this.flowName = flowName;
  }

  /**
   * 返回程参数文件路径
   */
  public String getFlowParaFilePath()
  {
    return flowParaFilePath;
  }

  /**
   * 设置流程参数文件路径
   */
  public void setFlowParaFilePath(String flowParaFilePath)
  {
    this.flowParaFilePath = flowParaFilePath;
  }

  /**
   * 返回程文件路径
   */
  public String getFlowFilePath()
  {
    return flowFilePath;
  }

  /**
   * 设置流程文件路径
   */
  public void setFlowFilePath(String flowFilePath)
  {
    this.flowFilePath = flowFilePath;
  }

  private String flowDir;

  public String getFlowDir()
  {
    return flowDir;
  }

  public void setFlowDir(String flowDir)
  {
    this.flowDir = flowDir;
  }

  /**
   * Components parsed by readDesign, keyed by their iden attribute; a later activity with the same
   * iden replaces the earlier one.
   */
  private Map<String, ComponentProxy> cm = new HashMap<String, ComponentProxy>();

  private List<BaseConnector> conns = new ArrayList<BaseConnector>();

  /**
   * Incoming connectors per component, keyed by the connector's target id; descConnMap below is
   * the reverse, keyed by source id and holding the outgoing connectors.
   */
  private Map<String, List<BaseConnector>> srcConnMap = new HashMap<String, List<BaseConnector>>();

  private Map<String, List<BaseConnector>> descConnMap = new HashMap<String, List<BaseConnector>>();

  /**
   * Filled by componentGroup (execute groups) and classify (active and static groups); its order
   * sets the id and order attributes of each nodeGroup in the generated XML.
   */
  private List<ComponentRelation> groupList = new ArrayList<ComponentRelation>();

  /**
   * The file must be parsed before classify, because grouping reads cm and both connector maps,
   * and the builder only gets xml after classify sets it. Any exception is logged and not
   * rethrown. Collections are appended to and never cleared, so a second call adds to what the
   * first stored.
   */
  public void parseFlow() throws Exception
  {
    log.debug("start parser flowName[" + flowName + "] flow_ui.xml");
    try
    {
      File flowFile = new File(flowFilePath);

      parseFlowFile(flowFile);
      classify();
      log.debug("xml=\n" + xml);
      builder.setFlowMappingXml(xml);
      builder.parseFlowMappingXml();
      log.debug("end parser flowName[" + flowName + "] flow_ui.xml");

    }
    catch (Exception e)
    {
      log.error("parser flowName[" + flowName + "] flow_ui.xml fail", e);
    }

  }

  /**
   * Works on a copy of the component values so componentGroup can remove grouped components
   * without touching cm. Afterwards the list holds only components not reached from an execute
   * component over a non-data line. Each active one (type 1) becomes its own group appended at the
   * end, each static one (type 3) its own group inserted at the front, and any other type gets no
   * group. Example: an execute group E plus leftovers A (active), then S1 and S2 (static) gives
   * [S2, S1, E, A], numbered 1 to 4.
   */
  private void classify()
  {
    List<ComponentProxy> comList = new ArrayList<ComponentProxy>();
    for (ComponentProxy com : cm.values())
    {
      comList.add(com);
    }
    componentGroup(comList);
    for (ComponentProxy com : comList)
    {
      ComponentRelation group = new ComponentRelation();
      if (com.getComponentType() == 1) // 主动组件
      {
        group.setType(1);
        group.addStartList(com);
        groupList.add(group);
      }
      else if (com.getComponentType() == 3) // 静态组件
      {
        group.setType(3);
        group.addStartList(com);
        groupList.add(0, group);
      }

    }

    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><workFlow version=\"2.0\">";
    int i = 1;
    // i is the 1-based position in groupList and serves as both the nodeGroup id and its order.
    for (ComponentRelation group : groupList)
    {
      if (group.getType() == 2) // 执行组件组
      {
        xml += "<nodeGroup id=\"" + i + "\" type=\"execute\" order=\"" + i + "\">";

        for (ComponentProxy com : group.getComList())
        {
          xml +=
              "<node id=\"" + com.getId() + "\" name=\"" + com.getName() + "\" type=\"common\" debug=\"false\" ></node>";
        }

        xml += "<node id=\"start\" name=\"开始\" type=\"start\" debug=\"false\" ></node>";
        xml += "<node id=\"end\" name=\"结束\" type=\"end\" debug=\"false\" ></node>";
        // descConnMap is keyed by source id, so this writes every connector leaving a group
        // member, data lines included, each with its condition text.
        for (ComponentProxy com : group.getComList())
        {
          List<BaseConnector> srcList = descConnMap.get(com.getId());
          if (srcList != null)
          {
            for (BaseConnector conn : srcList)
            {
              xml +=
                  "<connector id=\"" + conn.getId() + "\" sourceRef=\"" + conn.getSrcComponentID() + "\" targetRef=\""
                      + conn.getDescComponentID() + "\" ><conditionExpression>" + conn.getCondition()
                      + "</conditionExpression></connector>";
            }
          }
        }

        // Synthetic start and end nodes are wired to the start and end lists that chooseComponent
        // built, with connector ids prefixed start_ and end_ and empty conditions.
        for (ComponentProxy com : group.getStartList())
        {
          xml +=
              "<connector id=\"start_" + com.getId() + "\" sourceRef=\"start\" targetRef=\"" + com.getId()
                  + "\" ><conditionExpression></conditionExpression></connector>";
        }
        for (ComponentProxy com : group.getEndList())
        {
          xml +=
              "<connector id=\"end_" + com.getId() + "\" sourceRef=\"" + com.getId()
                  + "\" targetRef=\"end\" ><conditionExpression></conditionExpression></connector>";
        }
        xml += "</nodeGroup>";
      }
      else if (group.getType() == 1) // 主动组件，只有一个组件
      {
        xml += "<nodeGroup id=\"" + i + "\" type=\"active\" order=\"" + i + "\">";
        // classify builds active and static groups with exactly one component in the start list,
        // so index 0 is that component.
        ComponentProxy com = group.getStartList().get(0);
        xml +=
            "<node id=\"" + com.getId() + "\" name=\"" + com.getName()
                + "\" type=\"common\" debug=\"false\" ></node>";
        // Only the active component's outgoing connectors are written, and their conditions are
        // always left empty here.
        List<BaseConnector> srcList = descConnMap.get(com.getId());
        if (srcList != null)
        {
          for (BaseConnector conn : srcList)
          {
            xml +=
                "<connector id=\"" + conn.getId() + "\" sourceRef=\"" + conn.getSrcComponentID() + "\" targetRef=\""
                    + conn.getDescComponentID() + "\" ><conditionExpression></conditionExpression></connector>";
          }
        }
        xml += "</nodeGroup>";
      }
      else if (group.getType() == 3) // 静态组件，只有一个组件
      {
        xml += "<nodeGroup id=\"" + i + "\" type=\"static\" order=\"" + i + "\">";
        ComponentProxy com = group.getStartList().get(0);
        xml +=
            "<node id=\"" + com.getId() + "\" name=\"" + com.getName()
                + "\" type=\"common\" debug=\"false\" ></node>";
        xml += "</nodeGroup>";
      }
      i++;
    }
    // The field is replaced only once the whole string is built.
    xml += "</workFlow>";
    this.xml = xml;
    log.debug("xml = " + xml);
  }

  @SuppressWarnings("resource")
  private Document getFlowDocument(File flowFile) throws Exception
  {
    Document doc = null;
    Reader reader = null;
    SAXReader saxReader = null;
    // Reads the file as GBK first. If dom4j throws DocumentException, it reads the file again from
    // the start as UTF-8. If both attempts fail, the errors are logged and null is returned. Other
    // exceptions, such as a missing file, propagate. Both attempts turn off external general and
    // parameter entity resolution.
    boolean readFlag = true;
    try
    {
      saxReader = new SAXReader();
      saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      FileInputStream in = new FileInputStream(flowFile);
      reader = new InputStreamReader(in, "GBK");
      doc = saxReader.read(reader);
    }
    catch (DocumentException e)
    {
      readFlag = false;
      log.error("加载流程配置文件[" + flowFile.getName() + "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");

    }
    finally
    {
      if (reader != null)
      {
        reader.close();
        reader = null;
      }
    }
    if (!readFlag)
    {
      try
      {
        saxReader = new SAXReader();
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        FileInputStream in = new FileInputStream(flowFile);
        reader = new InputStreamReader(in, "UTF-8");
        doc = saxReader.read(reader);
      }
      catch (DocumentException e)
      {
        readFlag = false;
        log.error("加载流程配置文件[" + flowFile.getName() + "]编码方式[UTF-8]出错", e);

      }
      finally
      {
        if (reader != null)
        {
          reader.close();
          reader = null;
        }
      }
    }
    return doc;
  }

  private void parseFlowFile(File flowFile) throws Exception
  {
    Document doc = getFlowDocument(flowFile);
    Element root = doc.getRootElement();
    readDesign(root);

    readConnector(root);

    // Each connector goes into srcConnMap under its target id and into descConnMap under its
    // source id, and a list is created the first time an id is seen.
    for (BaseConnector conn : conns)
    {
      log.debug("连接线[" + conn.getId() + "]");
      if (srcConnMap.get(conn.getDescComponentID()) != null)
      {
        List<BaseConnector> list = srcConnMap.get(conn.getDescComponentID());
        list.add(conn);
      }
      else
      {
        List<BaseConnector> list = new ArrayList<BaseConnector>();
        list.add(conn);
        srcConnMap.put(conn.getDescComponentID(), list);
      }
      if (descConnMap.get(conn.getSrcComponentID()) != null)
      {
        List<BaseConnector> list = descConnMap.get(conn.getSrcComponentID());
        list.add(conn);
      }
      else
      {
        List<BaseConnector> list = new ArrayList<BaseConnector>();
        list.add(conn);
        descConnMap.put(conn.getSrcComponentID(), list);
      }
    }

  }

  @SuppressWarnings("unchecked")
  private void readDesign(Element root) throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    // Expects a design element under the root, and each activity child becomes a ComponentProxy.
    // nodeType "execute" maps to 2, "active" maps to 1 and also marks the flow active, and
    // "static" maps to 3. Any other value sets no type.
    List<Element> activityList = root.element("design").elements("activity");
    log.debug("共有" + activityList.size() + "个组件");
    for (Element activity : activityList)
    {
      String iden = activity.attributeValue("iden");
      String nodeName = activity.attributeValue("nodeName"); // 就是目标算法
      String nodeTypeName = activity.attributeValue("nodetypeName");// 就是目标组件名称
      String type = activity.attributeValue("nodeType");
      String objectName = activity.attributeValue("objectName");
      String interva = activity.attributeValue("interva");// 主动组件触发间隔
      String intervalUnit = activity.attributeValue("intervalUnit");// 主动组件触发时间单位
      String isIdleRun = activity.attributeValue("isIdleRun");// 主动组件是否空闲时执行
      ComponentProxy cp = new ComponentProxy(null);
      if ("execute".equals(type))
      {
        cp.setComponentType(2);

      }
      else if ("active".equals(type))
      {
        this.setFlowType(FLOW_TYPE_ACTIVE);
        cp.setComponentType(1);
        if ("1".equals(isIdleRun))
        {
          cp.setIdleRun(true);
        }
        if (intervalUnit != null && !"".equals(intervalUnit.trim()))
        {
          cp.setIntervalUnit(intervalUnit);
        }
        // A blank interval gives 0; a non-numeric one throws NumberFormatException out of
        // readDesign and so out of parseFlowFile.
        if (interva != null && !"".equals(interva.trim()))
        {
          cp.setInterva(Integer.parseInt(interva));
        }
        else
        {
          cp.setInterva(0);
        }

      }
      else if ("static".equals(type))
      {
        cp.setComponentType(3);
      }

      // Id, name, node name and object name are set for every activity, whatever its type.
      cp.setId(iden);
      cp.setName(nodeTypeName);
      cp.setNodeName(nodeName);
      cp.setObjectName(objectName);

      cm.put(iden, cp);
    }
  }

  @SuppressWarnings("unchecked")
  private void readConnector(Element root)
  {
    // Each connector child of design becomes a BaseConnector; componentType "node_line" sets type
    // 1, "data_line" sets type 2, and other values set none.
    List<Element> connectorList = root.element("design").elements("connector");
    log.debug("共有" + connectorList.size() + "个连接");
    for (Element connector : connectorList)
    {
      String iden = connector.attributeValue("iden");
      String from = connector.attributeValue("from");
      String target = connector.attributeValue("target");
      String type = connector.attributeValue("componentType");
      String condition = connector.attributeValue("condition");
      BaseConnector conn = new BaseConnector();
      conn.setId(iden);
      conn.setSrcComponentID(from);
      conn.setDescComponentID(target);
      if ("node_line".equals(type)) // 节点间线条
      {
        conn.setConnType(1);
      }
      else if ("data_line".equals(type)) // 节点间数据线条
      {
        conn.setConnType(2);
      }
      // Blank conditions and the literal text "null" both count as no condition, leaving the
      // condition and script unset.
      if (condition == null || "".equals(condition.trim()) || "null".equals(condition.trim()))
      {

      }
      else
      {
        conn.setCondition(condition);
        try
        {
          // The condition is compiled against two declared variables, Result.status as int and
          // Flow.taskTime as String. If compilation throws, the error is logged and the connector
          // is still added with its condition text but no script.
          String[] vardefs = new String[]
            { "Result.status:int", "Flow.taskTime:String" };
          Script script = new Script();
          script.setBuiltInClassName("com.welrarix.script.BuiltIn");
          script.compile(condition, vardefs);
          conn.setScript(script);
        }
        catch (Exception e)
        {
          log.error("条件[" + condition + "]创建脚本出错", e);
        }
      }
      conns.add(conn);
    }
  }

  /**
   * Takes the first type 2 component still in the list, collects everything linked to it through
   * chooseComponent, and records that as one execute group. It then removes the collected
   * components and recurses until no type 2 component remains. Active or static components linked
   * by a non-data line are absorbed into that group. The list follows HashMap iteration order, so
   * group order is not fixed.
   */
  private void componentGroup(List<ComponentProxy> componentList)
  {
    // 找到执行类型的组件，并且从执行组件列表中删除=去掉其余点线，操作结束找到组件以及所有与之相关的组件
    boolean haveGroup = false;
    ComponentProxy com = null;
    for (ComponentProxy component : componentList)
    {
      if (component.getComponentType() == 2)
      {
        haveGroup = true;
        com = component;
        break;
      }
    }
    if (haveGroup)
    {
      log.debug("----------------创建新的执行组件组");
      ComponentRelation group = new ComponentRelation();
      group.setType(2);
      Map<String, ComponentProxy> comMap = new HashMap<String, ComponentProxy>();
      chooseComponent(group, comMap, com);

      groupList.add(group);
      for (ComponentProxy component : comMap.values())
      {
        componentList.remove(component);
      }
      componentGroup(componentList);
    }
    else
    {
      return;
    }

  }

  /**
   * Depth-first walk in both directions along connectors whose type is not 2; comMap stops
   * revisits, so cycles end. A component is a start node when it has no incoming connector or no
   * incoming type 1 connector, and an end node likewise for outgoing ones. Example: for X to Y by
   * node line and Y to Z by data line, the walk from X reaches Y but not Z. X is a start, and Y is
   * an end because its only outgoing line is a data line.
   */
  private void chooseComponent(ComponentRelation group, Map<String, ComponentProxy> comMap, ComponentProxy com)
  {
    if (comMap.get(com.getId()) != null)
    {
      return;
    }
    comMap.put(com.getId(), com);
    group.addComList(com);
    if (srcConnMap.get(com.getId()) == null) // 没有指向本组件的连线，则认为是本组的开始节点（可能是本组中多个开始节点中的一个）
    {
      group.addStartList(com);
    }
    else
    {
      if (isDataLine(srcConnMap.get(com.getId()))) // 指向本组件的连线中没有节点间线条，也认为是开始节点
      {
        group.addStartList(com);
      }
    }
    if (descConnMap.get(com.getId()) == null) // 没有从本组件出发的连线，则认为是本组的结束节点（可能是本组中多个结束节点中的一个）
    {
      group.addEndList(com);
    }
    else
    {
      if (isDataLine(descConnMap.get(com.getId()))) // 从本组件出发的连线中没有节点间线条，也认为是结束节点
      {
        group.addEndList(com);
      }
    }
    List<BaseConnector> before = srcConnMap.get(com.getId());
    if (before != null)
    {
      for (BaseConnector conn : before)
      {
        if (conn.getConnType() != 2)
        {
          // 如果不是数据线则寻找在该线条上的组件并递归处理
          ComponentProxy cp = cm.get(conn.getSrcComponentID());
          chooseComponent(group, comMap, cp);
        }
        else
        {
          // 如果是数据线则忽略，该线条到前置组件不在本组
        }
      }
    }
    List<BaseConnector> after = descConnMap.get(com.getId());
    if (after != null)
    {
      for (BaseConnector conn : after)
      {
        if (conn.getConnType() != 2)
        {
          // 如果不是数据线则寻找在该线条上的组件并递归处理
          ComponentProxy component = cm.get(conn.getDescComponentID());
          chooseComponent(group, comMap, component);
        }
        else
        {
          // 如果是数据线则忽略，该线条到后置组件不在本组
        }
      }
    }
  }

  /**
   * 判断一堆连接线中是否没有节点间线条
   */
  private boolean isDataLine(List<BaseConnector> connList)
  {
    // An empty list returns true. Connectors whose type is neither 1 nor 2 also count as non-node
    // lines here, although chooseComponent still walks along them.
    for (BaseConnector conn : connList)
    {
      if (conn.getConnType() == 1)
      {
        // 只要遇到一条节点间线条就返回否
        return false;
      }
    }
    // 遍历完所有线条都没有节点间线条就返回true
    return true;
  }

  /**
   * Receives the mapping XML in parseFlow and creates every WorkFlow that getWorkFlow returns; a
   * clone gets its own new builder from this initializer.
   */
  private WorkFlowBuilder builder = new WorkFlowBuilder();

  private String xml = "";

  public WorkFlow getWorkFlow(FlowContext ctx)
  {
    log.debug("开始建造流程");

    // Each call builds fresh ComponentProxy copies, so state a run puts on them stays out of cm,
    // and every copy points back to this FlowInfo. The second map is keyed by nodeName, so when
    // two components share a nodeName only one remains there.
    Map<String, ComponentProxy> copyCm = new HashMap<String, ComponentProxy>();
    Map<String, ComponentProxy> copyCmNodeName = new HashMap<String, ComponentProxy>();
    for (ComponentProxy cp : cm.values())
    {
      ComponentProxy newCp = new ComponentProxy(null);
      newCp.setComponentType(cp.getComponentType());
      newCp.setId(cp.getId());
      newCp.setName(cp.getName());
      newCp.setNodeName(cp.getNodeName());
      newCp.setObjectName(cp.getObjectName());
      newCp.setInterva(cp.getInterva());
      newCp.setIdleRun(cp.isIdleRun());
      newCp.setIntervalUnit(cp.getIntervalUnit());
      newCp.setFlowInfo(this);
      copyCm.put(cp.getId(), newCp);
      copyCmNodeName.put(cp.getNodeName(), newCp);
    }
    ctx.put("_component_proxy_map", copyCm);
    ctx.put("_component_proxy_map_node_name", copyCmNodeName);
    // Keyed by connector id; the value is null for connectors without a condition or whose
    // condition failed to compile.
    Map<String, Script> scriptMap = new HashMap<String, Script>();
    for (BaseConnector conn : conns)
    {
      if (conn != null)
      {
        scriptMap.put(conn.getId(), conn.getScript());
      }

    }
    ctx.put("_script_map", scriptMap);
    WorkFlow workFlow = builder.newMixedWorkFlow(ctx);
    return workFlow;
  }

  public Map<String, List<BaseConnector>> getSrcConnMap()
  {
    return srcConnMap;
  }

  public void setSrcConnMap(Map<String, List<BaseConnector>> srcConnMap)
  {
    this.srcConnMap = srcConnMap;
  }

  public Map<String, List<BaseConnector>> getDescConnMap()
  {
    return descConnMap;
  }

  public void setDescConnMap(Map<String, List<BaseConnector>> descConnMap)
  {
    this.descConnMap = descConnMap;
  }

  /**
   * Shallow copy: scalar fields and the xml string are copied, but every collection is the same
   * object as in this instance, so changes through either are seen by both.
   */
  @Override
  public FlowInfo clone()
  {
    FlowInfo flowInfo = new FlowInfo();
    flowInfo.globalQuoteIdSet = globalQuoteIdSet;
    flowInfo.setFlowName(flowName);
    flowInfo.setFlowParaFilePath(flowParaFilePath);
    flowInfo.setFlowFilePath(flowFilePath);
    flowInfo.setFlowDir(flowDir);
    flowInfo.setFlowType(flowType);
    flowInfo.componentFileMap = componentFileMap;
    flowInfo.paras = paras;
    flowInfo.parasScript = parasScript;
    flowInfo.cm = cm;
    flowInfo.conns = conns;
    flowInfo.srcConnMap = srcConnMap;
    flowInfo.descConnMap = descConnMap;
    flowInfo.groupList = groupList;
    flowInfo.xml = xml;
    return flowInfo;
  }

  /**
   * @return the flowType
   */
  public int getFlowType()
  {
    return flowType;
  }

  /**
   * @param flowType the flowType to set
   */
  public void setFlowType(int flowType)
  {
    this.flowType = flowType;
  }
}
