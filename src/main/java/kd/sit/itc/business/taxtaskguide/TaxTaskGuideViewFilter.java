/*
 * Rewrites the query filters of a tax-task guide view so that they match the records that belong
 * to one tax task. Employee id conditions in a filter list become name and employee-number
 * conditions. Name and number values in an advanced-filter scheme become the employee ids found
 * under the task. Tax-file conditions become the file version ids linked to the task. An org
 * restriction can also be appended. Every public method works on the list or map it is given and
 * changes it in place, and each one queries data only when a relevant condition is present.
 */
package kd.sit.itc.business.taxtaskguide;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Has only static helpers and no state, so the methods can be called in any order on the same
 * filter list.
 */
public class TaxTaskGuideViewFilter {
	
	/**
	 * 设置人员过滤条件
	 * 将人员字段（employeevid.id）的等于/不等于过滤条件，转换为按姓名、工号的过滤条件
	 * @param qFilters 视图当前的查询条件
	 * @param taxTaskId 任务id
	 */
	public static void setEmployeeFilter(List<QFilter> qFilters, Long taxTaskId) {
		// These two lists remember which operator each employee id came with, so that after the id
		// filters are removed the ids can be rebuilt into an include filter and an exclude filter.
		// A value that is not a Long is not collected, and its filter is still removed in step 4.
		List<Long> equalsEmployeeIds = new ArrayList<>(1);
		List<Long> notEqualsInEmployeeIds = new ArrayList<>(1);
		// 取出过滤条件中员工的id
		Set<Long> employeeId = Sets.newHashSetWithExpectedSize(1);
		// step 1 , 比对filters是否存在员工的过滤字段及过滤符、过滤值
		for (QFilter qFilter : qFilters) {
			// The property is compared by exact string, so any other spelling of the employee
			// field is not touched here.
			if (null != qFilter && qFilter.getProperty().equals("employeevid.id")) {
				String cp = qFilter.getCP();
				if ("=".equals(cp) && qFilter.getValue() instanceof Long) {
					equalsEmployeeIds.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
					employeeId.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
				}
				if (("!=".equals(cp) || "<>".equals(cp)) && qFilter.getValue() instanceof Long) {
					notEqualsInEmployeeIds.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
					employeeId.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
				}
			}
		}
		// step 2 , 没有员工过滤条件时无需处理
		if (CollectionUtils.isEmpty(employeeId)) {
			// Returns with the list unchanged when no employee id filter was found, so no query is
			// run.
			return;
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
		QFilter employeeIdFilter = new QFilter("employeevid.id", QCP.in, employeeId);
		QFilter taxTaskFilter = new QFilter("taxtask.id", QCP.equals, taxTaskId);
		// Loads only the employees of this tax task. Ids that have no row under the task
		// contribute no names or numbers.
		DynamicObject[] basicDatas = serviceHelper.query("employeevid.id,employeevid.name,employeevid.empnumber",new QFilter[] {employeeIdFilter,taxTaskFilter});
		// If none of the ids exist under the task, the method returns before step 4, so the
		// original id filters stay in place.
		if (ArrayUtils.isEmpty(basicDatas)) {
			return;
		}
		Set<String> names = Arrays.stream(basicDatas)
				.map(obj -> BaseDataConverter.convert(obj.getString("employeevid.name"), String.class))
				.collect(Collectors.toSet());
		Set<String> numbers = Arrays.stream(basicDatas)
				.map(obj -> BaseDataConverter.convert(obj.getString("employeevid.empnumber"), String.class))
				.collect(Collectors.toSet());
		QFilter namesFilter = new QFilter("employeevid.name", QCP.in, names);
		namesFilter.or("employeevid.empnumber", QCP.in, numbers);
		basicDatas = serviceHelper.query("employeevid.id,employeevid.name,employeevid.empnumber",new QFilter[] {namesFilter});
		if (ArrayUtils.isEmpty(basicDatas)) {
			return;
		}
		// Groups the second query's rows by employee id. Step 3 reads only the groups whose key is
		// one of the collected ids, so rows for other employees that share a name add nothing.
		Map<Long, List<DynamicObject>> map = Arrays.stream(basicDatas)
				.collect(Collectors.groupingBy(dy -> dy.getLong("employeevid.id")));

		HashSet<String> equalsPersonName = Sets.newHashSetWithExpectedSize(basicDatas.length);
		HashSet<String> equalsPersonNumber = Sets.newHashSetWithExpectedSize(basicDatas.length);

		HashSet<String> notEqualsPersonName = Sets.newHashSetWithExpectedSize(basicDatas.length);
		HashSet<String> notEqualsPersonNumber = Sets.newHashSetWithExpectedSize(basicDatas.length);
		// step 3 , 取出所有过滤条件中id对应的人员信息的姓名，工号
		for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
			Long key = entry.getKey();
			List<DynamicObject> value = entry.getValue();
			for (DynamicObject dy : value) {
				// One id can appear in both lists, for example "= 5" and "!= 5". In that case its
				// name and number go into both the include sets and the exclude sets.
				if (equalsEmployeeIds.contains(key)) {
					equalsPersonName.add(dy.getString("employeevid.name"));
					equalsPersonNumber.add(dy.getString("employeevid.empnumber"));
				}
				if (notEqualsInEmployeeIds.contains(key)) {
					notEqualsPersonName.add(dy.getString("employeevid.name"));
					notEqualsPersonNumber.add(dy.getString("employeevid.empnumber"));
				}
			}
		}
		// step 4 , 删除原有过滤条件
		Iterator<QFilter> iterator = qFilters.iterator();
		while (iterator.hasNext()) {
			QFilter filter1 = iterator.next();
			// Removes only the operators that were collected above. A filter such as "in" on
			// employeevid.id stays in the list.
			if (null != filter1 && filter1.getProperty().equals("employeevid.id")) {
				if ("=".equals(filter1.getCP()) || "!=".equals(filter1.getCP()) || "<>".equals(filter1.getCP())) {
					iterator.remove();
				}
			}
		}
		// step 5 , 重新追加过滤条件
		if (!CollectionUtils.isEmpty(equalsPersonName)) {
			// Include filter: a row matches when its name or its employee number is among those of
			// the selected employees.
			QFilter filter1 = new QFilter("employeevid.name", QCP.in, equalsPersonName);
			filter1.or("employeevid.empnumber", QCP.in, equalsPersonNumber);
			qFilters.add(filter1);
		}
		if (!CollectionUtils.isEmpty(notEqualsPersonName)) {
			// Exclude filter: a row is kept only when both its name and its number are outside the
			// excluded sets.
			QFilter filter1 = new QFilter("employeevid.name", QCP.not_in, notEqualsPersonName);
			filter1.and("employeevid.empnumber", QCP.not_in, notEqualsPersonNumber);
			qFilters.add(filter1);
		}

	}
	/**
	 * 高级过滤项的设置
	 * 将姓名、工号的过滤值转换为该任务下对应人员的id
	 * @param args 过滤容器搜索事件参数
	 * @param taxTaskId 任务id
	 */
	public static void setSchemeFilter(FilterContainerSearchClickArgs args, Long taxTaskId) {
		// Only the "schemefilter" entry is handled. Each element is a map of lists keyed by "Id",
		// "FieldName" and "Value", and only the first FieldName is read.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
		List<Map<String, List<Object>>> schemeFilters = filterValues.get("schemefilter");
		if (schemeFilters == null) {
			return;
		}
		if (!CollectionUtils.isEmpty(schemeFilters)) {
			for (int i = schemeFilters.size() - 1; i >= 0; i--) {
				Map<String, List<Object>> schemeFilter = schemeFilters.get(i);
				if (schemeFilter.containsKey("Id")) {
					if ("employeevid.name".equals(schemeFilter.get("FieldName").get(0))
							|| "employeevid.empnumber".equals(schemeFilter.get("FieldName").get(0))) {
						// The "Id" list is overwritten only when matches were found. If no
						// employee of the task matches, the entry keeps its previous Id list.
						Set<Object> ids = addPersonFilter(schemeFilter, taxTaskId);
						if (!CollectionUtils.isEmpty(ids)) {
							schemeFilter.put("Id", Lists.newArrayList(ids));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null when there are no values or no matching rows, so callers must check for null
	 * rather than for an empty set.
	 */
	private static Set<Object> addPersonFilter(Map<String, List<Object>> schemeFilter, Long taxTaskId) {
		List<Object> fieldNames = schemeFilter.get("FieldName");
		List<Object> values = schemeFilter.get("Value");
		if (CollectionUtils.isEmpty(values)) {
			return null;
		}
		String fieldName = (String) fieldNames.get(0);
		// The field name comes straight from the scheme entry. The caller passes only entries
		// whose field is the employee name or the employee number.
		QFilter filter = new QFilter(fieldName, QCP.in, values.toArray());
		QFilter taxTaskFilter = new QFilter("taxtask.id", QCP.equals, taxTaskId);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
		DynamicObject[] basicDatas = serviceHelper.query("employeevid.id",new QFilter[] {filter,taxTaskFilter});
		if (ArrayUtils.isEmpty(basicDatas)) {
			return null;
		}
		// The ids are returned as strings, and duplicates collapse in the set, so two rows for the
		// same employee give one id.
		return Arrays.stream(basicDatas)
				.map(obj -> BaseDataConverter.convert(obj.getLong("employeevid.id"), String.class))
				.collect(Collectors.toSet());
	}
	
	/**
	 * 加入该任务关联的档案版本过滤条件
	 * 当前的数据查询条件：taxfile boid in boids
	 * @param qFilters 视图当前的查询条件
	 * @param entityName 实体名称
	 * @param taxTaskId 任务id
	 */
	public static void setTaxFileFilter(List<QFilter> qFilters ,String entityName ,long taxTaskId) {
		// 取出过滤条件中档案的boid
		Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(4);
		// step 1 , 比对filters是否存在档案的过滤字段及过滤符、过滤值
		for (QFilter filter : qFilters) {
			if (null != filter && filter.getProperty().equals("taxfile.id")) {
				String cp = filter.getCP();
				// A single value counts only if it is a Long. For list operators, the whole list
				// is added to the same set, so boids from include and exclude filters are looked
				// up together.
				if (("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp)) && filter.getValue() instanceof Long) {
					taxFileIds.add(BaseDataConverter.convert(filter.getValue(), Long.class));
				}
				// Only these exact spellings are matched. For example, "NOT IN" in upper case is
				// ignored and is left unchanged in step 3.
				if (("IN".equals(cp) || "in".equals(cp) || "not in".equals(cp)) && filter.getValue() instanceof List) {
					taxFileIds.addAll(BaseDataConverter.convert(filter.getValue(), List.class));
				}
			}
		}
		// step 2 , 没有档案过滤条件时无需处理
		if (CollectionUtils.isEmpty(taxFileIds)) {
			return;
		}

		// The entity comes from the caller. It must have taxfile, taxtask and status fields,
		// because the query reads and filters on them.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		QFilter personIdFilter = new QFilter("taxfile.boid", QCP.in, taxFileIds);
		QFilter taxTaskFilter = new QFilter("taxtask.id", QCP.equals, taxTaskId);
		// Only rows whose status is "C" supply version ids. Boids that have no such row under the
		// task are not mapped.
		QFilter statusFilter = new QFilter("status", QCP.equals, "C");
		DynamicObject[] taxDataBasicDys = serviceHelper.query("id,taxfile.id,taxfile.boid", new QFilter[] { personIdFilter, taxTaskFilter, statusFilter });
		if (ArrayUtils.isEmpty(taxDataBasicDys)) {
			return;
		}
		// 按档案boid分组
		Map<Long, List<DynamicObject>> taxDataBasicMap = Arrays.stream(taxDataBasicDys)
				.collect(Collectors.groupingBy(taxDataBasicDy -> taxDataBasicDy.getLong("taxfile.boid")));
		// step 3 , 将过滤值由档案boid替换为档案版本id
		Iterator<QFilter> iterator = qFilters.iterator();
		while (iterator.hasNext()) {
			QFilter filter = iterator.next();
			if (null != filter && filter.getProperty().equals("taxfile.id")) {
				String cp = filter.getCP();
				if ("=".equals(cp) || ("!=".equals(cp) || "<>".equals(cp))) {
					// 只有唯一对应一个档案版本时才替换
					Long taxFileBoId = BaseDataConverter.convert(filter.getValue(), Long.class);
					// The value was collected as a boid. It is used as the map key, and when it
					// has no group the filter keeps its original value.
					List<DynamicObject> list = taxDataBasicMap.get(taxFileBoId);
					if (CollectionUtils.isEmpty(list)) {
						continue;
					}
					List<Long> tempVIds = list.stream().map(dy -> dy.getLong("taxfile.id")).collect(Collectors.toList());
					// When a boid maps to two or more versions, the value is left as the boid,
					// because a single equals filter cannot hold a list.
					if (tempVIds.size() == 1) {
						filter.__setValue(tempVIds.get(0));
					}
				}
				// Example: "in [10, 20]", where boid 10 has versions 101 and 102 and boid 20 has
				// no row, becomes "in [101, 102]". Boids that are not matched are dropped rather
				// than kept.
				if (("IN".equals(cp) || "in".equals(cp) || "not in".equals(cp)) && filter.getValue() instanceof List) {
					List<Long> taxFileBoIds = BaseDataConverter.convert(filter.getValue(), List.class);
					List<Long> taxFileVIds = Lists.newArrayListWithExpectedSize(4);
					for(Object taxFileBoId : taxFileBoIds){
						List<DynamicObject> list = taxDataBasicMap.get(taxFileBoId);
						if (CollectionUtils.isEmpty(list)) {
							continue;
						}
						List<Long> tempVIds = list.stream().map(dy -> dy.getLong("taxfile.id")).collect(Collectors.toList());
						taxFileVIds.addAll(tempVIds);
					}
					// The value is replaced even when nothing matched, which leaves an empty list
					// in the filter.
					filter.__setValue(taxFileVIds);
				}
			}
		}
	}

	/**
	 * 按个税档案（itc_taxfile）的有权组织追加组织过滤
	 */
	public static void addOrgFilterForTaxFile(List<QFilter> originalFilters, String appId) {
		// 对于有全部组织权限的，不追加过滤;对于只有部分组织权限的，追加org过滤
		HasPermOrgResult permOrgResult = SITPermissionServiceHelper.getPermOrgs(appId, "itc_taxfile");
		// When the user has permission for every org of itc_taxfile for this app, no condition is
		// added.
		if (!permOrgResult.hasAllOrgPerm()) {
			List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
			// Adds the org condition to the caller's list, so it is combined with the existing
			// filters and limits rows to the permitted org ids.
			QFilter orgFilter = new QFilter("org", "in", hasPermOrgs);
			originalFilters.add(orgFilter);
		}
	}
}
