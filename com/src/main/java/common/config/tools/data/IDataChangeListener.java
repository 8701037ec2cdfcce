/*
 * Contract for merging one changed record into a string map owned by the caller, which processData
 * changes in place.
 */
package common.config.tools.data;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 数据变更监听器，把最新的一条数据合并进当前数据。
 */
public interface IDataChangeListener<T> {
	Logger logger = LoggerFactory.getLogger(IDataChangeListener.class);

	void processData(T latest, Map<String, String> current);
}
