/*
 * Looks up routing configuration through plain JDBC, following a chain from data IDs to consumers,
 * from consumers to connects, and from connects to protocol rows. Each query opens its own
 * connection from the stored URL and credentials. It then builds an IN list with one placeholder
 * per collected name, binds those names in the same order, maps each row into a value object, and
 * closes the result set, statement and connection in finally. The input type of each list lookup
 * is the output type of the one before it, so getConsumersByDataIDs, getConnectVOByConsumers and
 * getBackProtocolByConnnects can be chained. Failures inside the query block are rethrown as a
 * plain Exception that wraps the cause.
 */
package com.welrarix.gframe.extend.nds.util;

import com.welrarix.gframe.extend.nds.util.vo.ConnectVO;
import com.welrarix.gframe.extend.nds.util.vo.ConsumerVO;
import com.welrarix.gframe.extend.nds.util.vo.DataIDVO;
import com.welrarix.gframe.extend.nds.util.vo.ProtocolVO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 直接采用JDBC方式实现任务数据查询。<br>
 */
public class NDSJDBCUtil {

	/**
	 * Shared by all instances and used only to log failures while closing JDBC resources.
	 */
	private static Log log = LogFactory.getFactory().getInstance(NDSJDBCUtil.class);

	/**
	 * The connection settings are kept only to open a fresh connection on every query; nothing
	 * here pools or caches connections.
	 */
	private String url;
	
	private String user;
	
	private String password;
	
	
	/**
	 * 构造函数。初始化DB连接依赖数据的加载。
	 * @param driverName 驱动名
	 * @param url 连接地址
	 * @param user 用户名
	 * @param password 用户密码
	 * @throws ClassNotFoundException 驱动Class加载不正确异常
	 */
	public NDSJDBCUtil(String driverName,String url,String user,String password) throws ClassNotFoundException{
		// Loads the driver class so it can register with DriverManager before the first connection
		// is opened; an unknown name fails here with ClassNotFoundException.
		Class.forName(driverName);
		this.url = url;
		this.user = user;
		this.password = password;
	}
	
	
	/**
	 * 根据输入的connect列表，过滤数据获取对应协议的BackProtocol数据
	 * @param connectVOs 输入的connect列表
	 * @return 筛选后的协议BackProtocol数据列表
	 * @throws Exception 程序处理异常
	 */
	public List<ProtocolVO> getBackProtocolByConnnects(List<ConnectVO> connectVOs) throws Exception{
		
		// Built outside the try block, so an exception here, such as one caused by a null list,
		// propagates without the wrapping message.
		String sql = prepareBackProtocolCheckSql(connectVOs);
		List<ProtocolVO> protocolVOs = new ArrayList<ProtocolVO>();
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try{
			connection = this.getConnection();
			preparedStatement = connection.prepareStatement(sql);
			// Binds the distinct protocol names in first-seen order, which matches the
			// placeholders built from the same list. With no names nothing is bound, and the 1=2
			// condition returns no rows.
			this.setParameters(preparedStatement, this.getProtocolNames(connectVOs));
			resultSet = preparedStatement.executeQuery();
			while(resultSet.next()){
				// Columns are read by position in SELECT order: name, supported data types,
				// element class, element name. The supportDataTypes column fills dataTypeClass.
				String protocolName = resultSet.getString(1);
				String dataTypeClass = resultSet.getString(2);
				String protocolElementClass = resultSet.getString(3);
				String protocolElementName = resultSet.getString(4);
				ProtocolVO tmpVO = new ProtocolVO();
				tmpVO.setProtocolName(protocolName);
				tmpVO.setDataTypeClass(dataTypeClass);
				tmpVO.setProtocolElementClass(protocolElementClass);
				tmpVO.setProtocolELementName(protocolElementName);
				protocolVOs.add(tmpVO);
			}
		}catch(Exception e){
			// Any failure, including SQLException, is wrapped with a fixed message, and the cause
			// is kept.
			throw new Exception("从数据库中取出需要的连接数据异常！",e);
		}finally{
			// Resources are closed in reverse order of opening. Each close logs and swallows its
			// own error, so one failing close does not skip the ones after it.
			this.closeResultSet(resultSet);
			this.closePreparedStatement(preparedStatement);
			this.closeConnection(connection);
		}
		
		return protocolVOs;
	}
	
	
	/**
	 * 根据输入的consumer列表，过滤数据获取对应的Connect数据
	 * @param consumerVOs 输入的consumer列表
	 * @return 筛选后的连接Connect数据列表
	 * @throws Exception 程序处理异常
	 */
	public List<ConnectVO> getConnectVOByConsumers(List<ConsumerVO> consumerVOs) throws Exception{
		String sql = prepareConnectCheckSql(consumerVOs);
		List<ConnectVO> connectVOs = new ArrayList<ConnectVO>();
		// Indexes connects by name, so the several rows of one connect, one per variable, merge
		// into a single ConnectVO while the list keeps first-seen order.
		Map<String,ConnectVO> connectIndex = new HashMap<String,ConnectVO>();
		
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try{
			connection = this.getConnection();
			preparedStatement = connection.prepareStatement(sql);
			// getConnectNames keeps duplicates, so a connect name shared by two consumers gets two
			// placeholders and is bound twice. The IN match still returns its rows only once.
			this.setParameters(preparedStatement, this.getConnectNames(consumerVOs));
			resultSet = preparedStatement.executeQuery();
			while(resultSet.next()){
				String connectName = resultSet.getString(1);
				String protocolName = resultSet.getString(2);
				String variableName = resultSet.getString(3);
				String variableValue = resultSet.getString(4);
				
				ConnectVO tmpVO = connectIndex.get(connectName);
				// The protocol name comes from the first row seen for this connect, and later rows
				// only add variables. For example, rows (c1,p,host,h) and (c1,p,port,9) give one
				// ConnectVO c1 with two variables.
				if(tmpVO==null){
					tmpVO = new ConnectVO();
					tmpVO.setConnectName(connectName);
					tmpVO.setProtocolName(protocolName);
					connectIndex.put(connectName, tmpVO);
					connectVOs.add(tmpVO);
				}
				tmpVO.setVariable(variableName, variableValue);  
			}
		}catch(Exception e){
			throw new Exception("从数据库中取出需要的连接数据异常！",e);
		}finally{
			this.closeResultSet(resultSet);
			this.closePreparedStatement(preparedStatement);
			this.closeConnection(connection);
		}
		
		return connectVOs;
	}

    /**
     * 根据输入的单个dataID，过滤数据获取对应的consumer数据
     * @param dataIDVO 输入的dataID
     * @return 筛选后的连接consumer数据列表
     * @throws Exception 程序处理异常
     */
    public List<ConsumerVO> getConsumersByDataID(DataIDVO dataIDVO) throws Exception{
        // Wraps the single data ID in a one-element list so the list query does the work.
        List<DataIDVO> dataIDVOs = new ArrayList<DataIDVO>();
        dataIDVOs.add(dataIDVO);
        return getConsumersByDataIDs(dataIDVOs);
    }

    /**
     * 根据输入的dataID的名称，过滤数据获取对应的DataIDVO数据
     * @param dataIDName 数据标签名称
     * @return 筛选后的DataIDVO数据
     * @throws Exception 程序处理异常
     */
    public DataIDVO getDataIDByName(String dataIDName) throws Exception{
        // Only the consumerName column is read. The DataIDVO is created before the query, so a
        // data ID with no rows still comes back carrying the given name.
        String sql = "SELECT consumerName FROM NDS_DATA_ID_CONSUMER where dataID = ?";
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        DataIDVO dataIDVO = new DataIDVO(dataIDName);
        try{
            connection = this.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, dataIDName);
            resultSet = preparedStatement.executeQuery();
            while(resultSet.next()){
                String consumerName = resultSet.getString(1);
                // Called once per matching row with that row's consumer name.
                dataIDVO.setConsumerName(consumerName);
            }
        }catch(Exception e){
            // Unlike the other queries, the message includes the requested data ID name.
            throw new Exception(new StringBuilder("从数据库中取出数据标签数据[").append(dataIDName).append("]异常！").toString(),e);
        }finally{
            this.closeResultSet(resultSet);
            this.closePreparedStatement(preparedStatement);
            this.closeConnection(connection);
        }
        return dataIDVO;
    }


	/**
	 * 根据输入的dataID列表，过滤数据获取对应的consumer数据
	 * @param dataIDVOs 输入的dataID列表
	 * @return 筛选后的连接consumer数据列表
	 * @throws Exception 程序处理异常
	 */
	public List<ConsumerVO> getConsumersByDataIDs(List<DataIDVO> dataIDVOs) throws Exception{
		String sql = prepareConsumerCheckSql(dataIDVOs);
		List<ConsumerVO> consumerVOs = new ArrayList<ConsumerVO>();
 
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try{
			connection = this.getConnection();
			preparedStatement = connection.prepareStatement(sql);
			// Consumer names are gathered across all given data IDs and deduplicated in first-seen
			// order before binding.
			this.setParameters(preparedStatement, this.getConsumerNames(dataIDVOs));
			resultSet = preparedStatement.executeQuery();
			while(resultSet.next()){
				String connectName = resultSet.getString(1);
				String consumerName = resultSet.getString(2);
				// Creates one ConsumerVO per row in column order, connectName then consumerName,
				// with no grouping.
				ConsumerVO consumerVO = new ConsumerVO(connectName,consumerName);
				consumerVOs.add(consumerVO);
			}
		}catch(Exception e){
			throw new Exception("从数据库中取出需要的消费者数据异常！",e);
		}finally{
			this.closeResultSet(resultSet);
			this.closePreparedStatement(preparedStatement);
			this.closeConnection(connection);
		}
		
		return consumerVOs;
	}
	
	/**
	 * Reads the whole data-ID table with no filter and groups rows by data ID. Each DataIDVO
	 * appears once, in order of its first row, and setConsumerName is called for each of its rows.
	 */
	public List<DataIDVO> getDataIDS() throws Exception{
		String sql = "SELECT dataID,consumerName FROM NDS_DATA_ID_CONSUMER";
		List<DataIDVO> dataIDVOs = new ArrayList<DataIDVO>();
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		Map<String,DataIDVO> dataIdIndex = new HashMap<String,DataIDVO>();
		ResultSet resultSet = null;
		try{
			connection = this.getConnection();
			preparedStatement = connection.prepareStatement(sql);
			resultSet = preparedStatement.executeQuery();
			while(resultSet.next()){
				String dataID = resultSet.getString(1);
				String consumerName = resultSet.getString(2);
				DataIDVO dataIDVO = dataIdIndex.get(dataID);
				if(dataIDVO == null){
					dataIDVO = new DataIDVO(dataID);
					dataIDVOs.add(dataIDVO);
					dataIdIndex.put(dataID, dataIDVO);
				}
				dataIDVO.setConsumerName(consumerName);
			}
		}catch(Exception e){
			throw new Exception("从数据库中取出所有数据标签数据异常！",e);
		}finally{
			this.closeResultSet(resultSet);
			this.closePreparedStatement(preparedStatement);
			this.closeConnection(connection);
		}
		
		return dataIDVOs;
	}
	
	
	/**
	 * 获取新的JDBC连接
	 * @return DB Connection
	 * @throws SQLException SQL异常
	 */
	private Connection getConnection() throws SQLException{
		// Opens a new connection from DriverManager on each call, and the caller is responsible
		// for closing it.
		Connection connection = DriverManager.getConnection(url,user,password);
		return connection;
	}


	/**
	 * 从提供的连接数据中筛选出BackProtocol对应的协议，<br>并构建SQL请求语句
	 * @param connectVOs 连接数据列表
	 * @return 相应的SQL语句
	 */
	private String prepareBackProtocolCheckSql(List<ConnectVO> connectVOs) {
		// #protocolArr# is a token that is replaced below with either an IN list or 1=2.
		String sql = "SELECT protocolName,supportDataTypes,protocolElementClass,protocolELementName FROM NDS_PROCOTOL WHERE #protocolArr#";
		StringBuilder sb = new StringBuilder();
		// The trailing space makes the empty case collapse. With zero names the replace below
		// turns "protocolName in ( " into "protocolName in ()", which is then swapped for 1=2.
		// With two names it yields "protocolName in ( ?,?)".
		sb.append("protocolName in ( ");
		for(int i = 0; i < getProtocolNames(connectVOs).size(); i++){
			sb.append("?");
			sb.append(",");
		}
		// Replaces the last character, which is the trailing comma or, when there are no names,
		// the trailing space, with the closing parenthesis.
		sb.replace(sb.length()-1, sb.length(), ")");
		if(sb.toString().equals("protocolName in ()")){
			// An empty IN list is not valid SQL, so an always-false condition returns no rows
			// instead.
			sql = sql.replace("#protocolArr#", "1=2");
		}else{
			sql = sql.replace("#protocolArr#", sb.toString());
		}
		
		return sql;
	}

	
	/**
	 * 从提供的消费者数据中筛选出Connect，<br>并构建SQL请求语句
	 * @param consumerVOs 消费者数据列表
	 * @return 相应的SQL语句
	 */
	private String prepareConnectCheckSql(List<ConsumerVO> consumerVOs) {
		// Uses the same token scheme over the consumers' connect names. Duplicates are not
		// removed, so each consumer adds one placeholder.
		String sql = "SELECT connectName,protocolName,variableName,variableValue FROM NDS_CONNECT WHERE #connectArr#";
		StringBuilder sb = new StringBuilder();
		sb.append("connectName in ( ");
		for(int i = 0; i < getConnectNames(consumerVOs).size(); i++){
			sb.append("?");
			sb.append(",");
		}
		sb.replace(sb.length()-1, sb.length(), ")");
		if(sb.toString().equals("connectName in ()")){
			sql = sql.replace("#connectArr#", "1=2");
		}else{
			sql = sql.replace("#connectArr#", sb.toString());
		}
		
		return sql;
	}
	
	
	/**
	 * 从提供的数据标签数据中筛选出Consumer，<br>并构建SQL请求语句
	 * @param dataIDVOs 数据标签数据列表
	 * @return 相应的SQL语句
	 */
	private String prepareConsumerCheckSql(List<DataIDVO> dataIDVOs) {
		// Uses the same scheme again, with one placeholder per distinct consumer name across all
		// data IDs.
		String sql = "SELECT connectName,consumerName FROM NDS_CONSUMER WHERE #consumerArr#";
		StringBuilder sb = new StringBuilder();
		sb.append("consumerName in ( ");
		for(int i = 0; i < getConsumerNames(dataIDVOs).size(); i++){
			sb.append("?");
			sb.append(",");
		}
		sb.replace(sb.length()-1, sb.length(), ")");
		if(sb.toString().equals("consumerName in ()")){
			sql = sql.replace("#consumerArr#", "1=2");
		}else{
			sql = sql.replace("#consumerArr#", sb.toString());
		}
		
		return sql;
	}


	/**
	 * LinkedHashSet drops repeated protocol names while keeping first-seen order, so placeholders
	 * and bound values line up.
	 */
	private List<String> getProtocolNames(List<ConnectVO> connectVOs) {
		Set<String> protocolNameSet = new LinkedHashSet<String>();
		for(ConnectVO connectVO : connectVOs){
			protocolNameSet.add(connectVO.getProtocolName());
		}
		return new ArrayList<String>(protocolNameSet);
	}


	/**
	 * Unlike the other two collectors, this keeps duplicates, with one entry per consumer in list
	 * order.
	 */
	private List<String> getConnectNames(List<ConsumerVO> consumerVOs) {
		List<String> connectNames = new ArrayList<String>();
		for(ConsumerVO consumerVO : consumerVOs){
			connectNames.add(consumerVO.getConnectName());
		}
		return connectNames;
	}


	/**
	 * Flattens the consumer names of every data ID and removes repeats, keeping first-seen order.
	 */
	private List<String> getConsumerNames(List<DataIDVO> dataIDVOs) {
		Set<String> consumerNames = new LinkedHashSet<String>();
		for(DataIDVO dataIDVO : dataIDVOs){
			for(String consumerNameTmp : dataIDVO.getConsumerNames()){
				consumerNames.add(consumerNameTmp);
			}
		}
		return new ArrayList<String>(consumerNames);
	}


	/**
	 * JDBC parameter indexes start at 1, hence i + 1.
	 */
	private void setParameters(PreparedStatement preparedStatement, List<String> values) throws SQLException {
		for(int i = 0; i < values.size(); i++){
			preparedStatement.setString(i + 1, values.get(i));
		}
	}


	/**
	 * Tolerates null so it can run in finally when opening failed; errors are logged, not
	 * rethrown.
	 */
	private void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception e) {
			log.error(e);
		}
	}


	private void closePreparedStatement(PreparedStatement preparedStatement) {
		try {
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (Exception e) {
			log.error(e);
		}
	}


	private void closeResultSet(ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (Exception e) {
			log.error(e);
		}
	}
	
}
