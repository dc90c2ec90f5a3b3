/*
 * Coordinates personal income tax files with HR verification bills. matchExistBizObject finds the
 * current files an incoming bill may update, and saveBizObject turns a filled bill into a new or
 * modified tax file bill, saves it and calls the context's stage handlers around that save. revoke
 * deletes an employee's current files after a completed bill is revoked, and beforeGenerate links
 * tax files to each employee's latest position-organization relation. matchFilesForField builds
 * the lookup filters for the tax unit, organization and employee group fields. All methods are
 * static and share no state; they work only through their arguments, the database and the platform
 * operation services.
 */
package kd.sit.itc.business.taxfile.impl.coordination;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.coordination.api.HrDataCoordBizService;
import kd.hr.hbp.business.coordination.api.ext.CoordBizBeforeGenerateHandler;
import kd.hr.hbp.business.coordination.api.ext.CoordBizFieldFilterGenerator;
import kd.hr.hbp.business.coordination.api.ext.CoordBizOldMatcher;
import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.hr.hbp.business.coordination.model.CoordBizContext.CoordBizStage;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sit.sitbp.business.hrperson.EmployeeHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitBaseUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Stateless set of static helpers. Every public method reports its outcome through a map, either a
 * "success" and "message" map or a map of entity number to data or filters.
 */
public class TaxFileCoordServiceHelper {
	
	/**
	 * Shared by saveBizObject to log failures of the transactional save and of the whole method
	 * before they are turned into result messages.
	 */
	private static final Log LOG = LogFactory.getLog(TaxFileCoordServiceHelper.class);
	/**
	 * 匹配档案业务数据
	 * 
	 * @param verifBill
	 *            执行过填充后的联动单据
	 * @return key - entityNumber， value - 符合更新条件的档案数据
	 */
	public static Map<String, List<DynamicObject>> matchExistBizObject(DynamicObject verifBill, Map<String, List<String>> propsOfEntity,
			CoordBizOldMatcher matcher) {
		// Copies every property list so that removing the tax file entry below leaves the caller's
		// map and lists untouched.
		Map<String, List<String>> propsOfEntityNew = Maps.newHashMapWithExpectedSize(propsOfEntity.size());
		for (Entry<String, List<String>> entry : propsOfEntity.entrySet()) {
			propsOfEntityNew.put(entry.getKey(), Lists.newArrayList(entry.getValue()));
		}
		
		// The search is tied to the bill's employee and keeps only the current version, with
		// status "C" and tax status "1". Results are sorted by start date, newest first.
		long employeeBoId = verifBill.getLong("coordruleparam.employee.id");
		
		List<QFilter> filters = Lists.newArrayList(new QFilter("status", QCP.equals, "C"),
				new QFilter("employee.id", QCP.equals, employeeBoId),
				new QFilter("iscurrentversion", QCP.equals, "1"),
				new QFilter("taxstatus", QCP.equals, "1") // Only active one
				);
		// The tax file's own property list is taken out here, so the loop at the end sees only
		// related entities.
		List<String> fileProps = propsOfEntityNew.remove("itc_taxfile");
		Set<String> propSet = fileProps == null ? Sets.newHashSet() : Sets.newHashSet(fileProps);
		// The matcher may add filters or properties before loading. Properties it adds only take
		// effect when fileProps was non-empty, because an empty list loads every field.
		matcher.decorateFilters(filters, verifBill, "itc_taxfile", propSet);
		
		HRBaseServiceHelper serviceHelper =  new HRBaseServiceHelper("itc_taxfile");
		DynamicObject[] objects;
		if(CollectionUtils.isEmpty(fileProps)) {
			objects = serviceHelper.load(filters.toArray(new QFilter[0]), "bsed desc");
		} else {
			// Adds the identity, version and status fields to the caller's list so that later
			// matching and updates always have them, even if the caller did not ask for them.
			propSet.add("id");
			propSet.add("boid");
			propSet.add("bsed");
			propSet.add("bsled");
			propSet.add("employee");
			propSet.add("taxunit");
			propSet.add("taxstatus");
			propSet.add("status");
			propSet.add("datastatus");
			propSet.add("iscurrentversion");
			objects = serviceHelper.load(Joiner.on(",").join(propSet), filters.toArray(new QFilter[0]), "bsed desc");
		}
		
		// An empty map, not null, signals that nothing matched. Callers can therefore iterate
		// without a null check.
		if(ArrayUtils.isEmpty(objects)) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		
		// The matcher gets the last word on which loaded files qualify. An empty match ends the
		// search before any related entity is queried.
		List<DynamicObject> match = matcher.match(objects, verifBill);
		if(CollectionUtils.isEmpty(match)) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		
		Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(4);
		result.put("itc_taxfile", match);
		
		// Returns early when only the tax file itself was requested.
		if(CollectionUtils.isEmpty(propsOfEntityNew)) {
			return result;
		}
		Map<String, Set<String>> propSetOfEntity = Maps.newHashMapWithExpectedSize(propsOfEntityNew.size());
		for (Entry<String, List<String>> entry : propsOfEntityNew.entrySet()) {
			// Entities listed with no properties are skipped, so no related data is fetched for
			// them.
			if(CollectionUtils.isEmpty(entry.getValue())) {
				continue;
			}
			
			propSetOfEntity.put(entry.getKey(), Sets.newHashSet(entry.getValue()));
		}
		// Related records are fetched for the matched files only, keyed by entity number.
		Map<String, List<DynamicObject>> relatedInfo = TaxFileInfoServiceFactory.getRelatedInfo(match, propSetOfEntity);
		if(CollectionUtils.isEmpty(relatedInfo)) {
			return result;
		}
		
		for (Entry<String, List<DynamicObject>> entry : relatedInfo.entrySet()) {
			// Each related entity's rows pass through the same matcher with the same bill. An
			// entity whose rows all fail still gets an entry, holding whatever the matcher
			// returns.
			result.put(entry.getKey(), matcher.match(entry.getValue().toArray(new DynamicObject[0]), verifBill));
		}
		return result;
	}
	
	/**
	 * 撤销档案业务数据。
	 */
	public static Map<String, Object> revoke(DynamicObject verifBill, CoordBizContext context) {
		// Starts optimistic. Every early exit that is not an actual delete failure reports
		// success.
		Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
		// 默认操作成功
		result.put("success", true);
		// 存在被撤销单据时，加载被撤销的联动单据
		long revokedBillId = verifBill.getLong("revokedbillid");
		// A non-zero revokedbillid means the revoked bill, loaded from the same entity type,
		// replaces the incoming one for all later checks.
		if (revokedBillId != 0) {
			verifBill = new HRBaseServiceHelper(verifBill.getDataEntityType().getName())
					.loadOne(Long.valueOf(revokedBillId));
		}
		// 如果联动未完成，不进行后续处理
		if (verifBill == null || !VerifBillDealResultEnum.DONE.getValue().equals(verifBill.getString("dealresult"))) {
			// A bill that was never completed created nothing to undo, so success is returned with
			// no message.
			return result;
		}
		// 仅支持入职事件的撤销操作
		if (verifBill.getLong("coordruleparam.chgevent_z.id") != 1010) {
			// Any other change event id still counts as success and only adds a message, so the
			// caller does not treat it as a failure.
			result.put("success", true);
			result.put("message", "Only Onboarding revoke is supported");
			return result;
		}
		DynamicObject employee = verifBill.getDynamicObject("coordruleparam.employee");
		long employeeBoId = employee.getLong("id");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
		// Only ids are needed. Every current-version file of the employee whose status is not "E"
		// is targeted, whatever its tax unit or organization.
		DynamicObject[] taxFiles = serviceHelper.queryOriginalArray("id", 
				new QFilter[] {
						new QFilter("employee.id", QCP.equals, employeeBoId),
						new QFilter("iscurrentversion", QCP.equals, "1"),
						new QFilter("status", QCP.not_equals, "E")
				});
		// 若无可操作档案，则默认成功
		if (ArrayUtils.isEmpty(taxFiles)) {
			return result;
		}
		// 操作档案
		Long[] addFileIds = Arrays.stream(taxFiles).map(ele -> ele.getLong("id")).toArray(Long[]::new);
		// The delete uses an option without permission limits, so revocation does not depend on
		// the current user's data rights.
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
		OperationResult operationResult = opImpl.localInvokeOperation("donothing_delete", "itc_taxfile", addFileIds, operateOption);
		// On failure, distinct error or validation messages are joined with the platform line
		// separator. The operation's own message is the fallback when that list is empty.
		if (!operationResult.isSuccess()) {
			result.put("success", false);
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
			if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
				result.put("message", operationResult.getMessage());
			} else {
				result.put("message",
						allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).distinct().collect(Collectors.joining(System.lineSeparator())));
			}
		}
		return result;
	}
	
	/**
	 * 保存档案业务数据。
	 *
	 * @param verifBill
	 *            执行过填充后的联动单据
	 */
	public static Map<String, Object> saveBizObject(DynamicObject verifBill, CoordBizContext context) {
		// The employee, tax unit and organization taken from the bill identify which existing tax
		// file bill versions belong to this coordination.
		DynamicObject employee = verifBill.getDynamicObject("coordruleparam.employee");
		long employeeBoId = employee.getLong("id");
		long taxUnitId = verifBill.getLong("taxunit_r41.id");
		long orgId = verifBill.getLong("org_r41.id");

		Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
		// 默认操作成功
		result.put("success", true);
		// Any exception not handled inside is caught at the end and reported with the request
		// trace id, so the method never throws.
		try {
			DynamicObject taxFileBill = null;
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfilebill");
			// Loads all versions for the employee, tax unit and organization, except those with
			// status "E" or data status "-2".
			DynamicObject[] oldFiles = serviceHelper.loadDynamicObjectArray(
					new QFilter[] { 
							new QFilter("employee.id", QCP.equals, employeeBoId),
							new QFilter("taxunit.id", QCP.equals, taxUnitId),
							new QFilter("org.id", QCP.equals, orgId),
							new QFilter("status", QCP.not_equals, "E"),
							new QFilter("datastatus", QCP.not_equals, "-2")
					});
			// A remote service converts the bill into a map of entity key to field values. The
			// extra parameters and the tax file fields are removed, so later loops see only entry
			// entities.
			Map<String, Map<String, Object>> paramsOfEntity = (Map<String, Map<String, Object>>) SITMServiceUtils.invokeSWCService("hpdi", "HpdiEmployeeCoordSubService",
					"resolveVerifBillToMap", new Object[] { verifBill });
			Map<String, Object> extraParam = paramsOfEntity.remove("itc_extraparam");
			
			if (!ArrayUtils.isEmpty(oldFiles)) {
				// Marks the context so handlers can tell a modification from a new file.
				context.addCustomParam("operateType", "modify");

				// Sorts the versions newest first by start date. Index 0 then holds the latest
				// version, whose start date becomes maxBsed.
				oldFiles = Arrays.stream(oldFiles).sorted((first, second) -> second.getDate("bsed").compareTo(first.getDate("bsed")))
						.toArray(DynamicObject[]::new);
				Date currentBsed = verifBill.getDate("bsed_r41");
				taxFileBill = oldFiles[0];
				Date maxBsed = taxFileBill.getDate("bsed");
				// Walks from newest to oldest and stops at the first version that ended before the
				// new start date. The target is the oldest version still open on or after that
				// date. Example: versions start on days 30, 20 and 10 and end on days max, 29 and
				// 19; a new start of day 25 selects the day-20 version. Only versions visited
				// before the break get the status check.
				for (DynamicObject oldFile : oldFiles) {
					// 档案须为已审核状态且数据状态不为 -3，否则不允许联动
					if (!oldFile.getString("status").equals("C") || oldFile.getString("datastatus").equals("-3")) {
						result.put("success", false);
						result.put("message", ResManager.loadKDString("员工在纳税单位下已存在暂存或已提交的档案{0}。", "TaxFileCoordServiceHelper_3", "sit-itc-business", oldFile.getString("number")));
						return result;
					}
					if (currentBsed.after(oldFile.getDate("bsled"))) {
						break;
					}
					taxFileBill = oldFile;
				}

				// A missing version cover type defaults to "1". Values other than "0" and "1" skip
				// both date checks.
				String versionCoverType = MapUtils.getString(extraParam, "versioncovertype", "1");
				// Type "0" needs a start strictly after the latest version's start. With maxBsed
				// on day 20, day 20 is rejected and day 21 passes.
				if ("0".equals(versionCoverType) && !currentBsed.after(maxBsed)) {
					result.put("success", false);
					result.put("message", ResManager.loadKDString("生效日期早于等于档案最新版本生效日期{0}，不允许覆盖。", "TaxFileCoordServiceHelper_2", "sit-itc-business", SITDateTimeUtils.format(maxBsed, "yyyy-MM-dd")));
					return result;
				}
				// Type "1" only rejects starts strictly before maxBsed, so a start equal to the
				// latest version's start is allowed.
				if ("1".equals(versionCoverType) && currentBsed.before(maxBsed)) {
					result.put("success", false);
					result.put("message", ResManager.loadKDString("生效日期早于档案最新版本生效日期{0}，不允许覆盖。", "TaxFileCoordServiceHelper_1", "sit-itc-business", SITDateTimeUtils.format(maxBsed, "yyyy-MM-dd")));
					return result;
				}

			} else {
				// A brand-new file is only created when the bill's tax status is "1".
				if (!"1".equals(verifBill.getString("taxstatus_r41"))) {
					result.put("success", false);
					result.put("message", ResManager.loadKDString("不允许新增“停止算税”的档案。", "TaxFileCoordServiceHelper_4", "sit-itc-business"));
					return result;
				}
			}

			// itc_taxfilebill
			// 单据数据为空时，需要设置基本数据
			serviceHelper = new HRBaseServiceHelper("itc_taxfilebill");
			// A new bill gets a default tax region, the employee and the employee number. Any of
			// these can later be overwritten by the mapped tax file fields.
			if (taxFileBill == null) {
				taxFileBill = serviceHelper.generateEmptyDynamicObject();
				taxFileBill.set("taxregion", new HRBaseServiceHelper("bd_country").loadOne(1000001L));
				taxFileBill.set("employeeempnumber", employee.get("empnumber"));
				taxFileBill.set("employee", employee);
			} else {
				// Reusing boid as id makes the save target the business object rather than the
				// selected history row. The version is then reopened to the system's maximum end
				// date as current.
				taxFileBill.set("id", taxFileBill.get("boid"));
				taxFileBill.set("bsled", HRDateTimeUtils.getSysMaxDate());
				taxFileBill.set("iscurrentversion", "1");
			}
			// Source marker and the bill id are set before the mapped fields, so a mapped field
			// with the same key overrides them.
			taxFileBill.set("initdatasource", "3");
			taxFileBill.set("tmpid", verifBill.get("id"));
			Map<String, Object> taxFileParam = paramsOfEntity.remove("itc_taxfile");
			for (Entry<String, Object> entry : taxFileParam.entrySet()) {
				taxFileBill.set(entry.getKey(), entry.getValue());
			}

			HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("itc_taxfile");
			DynamicObject taxFile = fileServiceHelper.generateEmptyDynamicObject();
			// The tax file copy is used only for the permission-checked pre-save and as the record
			// later reloaded for submit and audit.
			HRDynamicObjectUtils.copy(taxFileBill, taxFile);
			
			OperationServiceImpl opImpl = new OperationServiceImpl();
			OperateOption operateOption = OperateOption.create();
			// Super users skip this pre-save. Other users run a save on the copy, whose option
			// variables depend on how the bill is dealt with.
			if (!PermissionServiceHelper.isSuperUser(RequestContext.getOrCreate().getCurrUserId())) {
				operateOption.setVariableValue("action", "1");
				String dealWay = verifBill.getString("dealway");
				// Manual handling asks the save to check the user's permissions. Any other deal
				// way sets flags that skip the data permission checks.
				if (VerifBillDealWayEnum.MANUAL_DEAL.getValue().equals(dealWay)) {
					operateOption.setVariableValue("scene", "PERMISSION");
					operateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
				} else {
					operateOption.setVariableValue("ishasright", "true");
					operateOption.setVariableValue("skipCheckDataPermission", "true");
					operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
				}
				OperationResult save = OperationServiceHelper.executeOperate("save", "itc_taxfile", 
						new DynamicObject[] { taxFile }, operateOption);
				// Any error or validation entry fails the whole method before the real save, and
				// the resolved message is reported.
				List<IOperateInfo> info = save.getAllErrorOrValidateInfo();
				if (!CollectionUtils.isEmpty(info)) {
					result.put("success", false);
					String message = SitDataServiceHelper.resolveMessage(save);
					result.put("message", message);
					return result;
				}
			}
			// The bill's start date is read after the mapped fields are applied. It becomes the
			// default start date of every added entry row.
			Date bsed = taxFileBill.getDate("bsed");
			DataEntityPropertyCollection properties = taxFileBill.getDataEntityType().getProperties();
			for (Entry<String, Map<String, Object>> entry : paramsOfEntity.entrySet()) {
				IDataEntityProperty property = properties.get(entry.getKey());
				// Only keys naming an entry property of the bill with non-empty values produce a
				// row. Other keys are ignored silently.
				if (!(property instanceof EntryProp) || CollectionUtils.isEmpty(entry.getValue())) {
					continue;
				}
				DynamicObjectCollection collection = taxFileBill.getDynamicObjectCollection(entry.getKey());
				DynamicObject object = collection.addNew();
				DataEntityPropertyCollection props = object.getDynamicObjectType().getProperties();
				for (Entry<String, Object> objectEntry : entry.getValue().entrySet()) {
					// Each value is set under its plain key or, failing that, under
					// "<entry>-<key>". Keys matching neither are dropped.
					if (props.containsKey(objectEntry.getKey())) {
						object.set(objectEntry.getKey(), objectEntry.getValue());
					} else {
						String fullProp = entry.getKey() + "-" + objectEntry.getKey();
						if (props.containsKey(fullProp)) {
							object.set(fullProp, objectEntry.getValue());
						}
					}
				}
				// Fills the entry's own start date field from the bill when the mapped values left
				// it empty.
				String fullProp = entry.getKey() + "-" + "bsed";
				if (props.containsKey(fullProp) && object.get(fullProp) == null) {
					object.set(fullProp, bsed);
				}
			}
			
			// 说明：请使用事务外管控操作
			Map<String, DynamicObject> entityMap = Collections.singletonMap("itc_taxfile", taxFileBill);
			// BEFORE_OPERATE handlers run outside any transaction. The first one reporting success
			// false ends the method, and a missing success key counts as true.
			List<CoordBizSaveHandler> coordBizHandlers = context.handlersOf(CoordBizStage.BEFORE_OPERATE);
			if (!CollectionUtils.isEmpty(coordBizHandlers)) {
				for (CoordBizSaveHandler coordBizHandler : coordBizHandlers) {
					Map<String, Object> res = coordBizHandler.handle(entityMap, paramsOfEntity, verifBill, context);
					if (!MapUtils.getBooleanValue(res, "success", true)) {
						result.put("success", false);
						result.put("message", res.get("message"));
						return result;
					}
				}
			}
			
			OperationResult saveResult;
			// 说明：请使用事务管控操作
			boolean needAudit = false;
			// requiresNew gives the save its own transaction, so a rollback here never affects the
			// caller's transaction.
			TXHandle required = TX.requiresNew();
			try {
				// BEGIN_OPERATE and END_OPERATE handlers run inside the transaction. A failure is
				// thrown so that the catch below rolls back the save as well.
				coordBizHandlers = context.handlersOf(CoordBizStage.BEGIN_OPERATE);
				if (!CollectionUtils.isEmpty(coordBizHandlers)) {
					for (CoordBizSaveHandler coordBizHandler : coordBizHandlers) {
						Map<String, Object> res = coordBizHandler.handle(entityMap, paramsOfEntity, verifBill, context);
						if (!MapUtils.getBooleanValue(res, "success", true)) {
							throw new RuntimeException(res.get("message").toString());
						}
					}
				}
				// Sets the system properties before saving, then uses an unrestricted option
				// tagged with the coordination scene and action way "2".
				SitBaseUtil.initSystemProp(taxFileBill);
				operateOption = SitDataServiceHelper.unLimitPermissionOption();
				operateOption.setVariableValue("ITCFILE_ACTIONWAY", "2");
				operateOption.setVariableValue("scene", "COORDINATE");
				// A bill loaded from the database is saved with "saveafteraudit". A new one uses a
				// plain save and is flagged for the submit and audit steps that run after this
				// transaction.
				if (taxFileBill.getDataEntityState().getFromDatabase()) {
					operateOption.setVariableValue("src", "SYNAPI");
					saveResult = opImpl.localInvokeOperation("saveafteraudit", new DynamicObject[] { taxFileBill },
							operateOption);
				} else {
					saveResult = opImpl.localInvokeOperation("save", new DynamicObject[] { taxFileBill }, operateOption);
					needAudit = saveResult.isSuccess();
				}

				// A failed save is turned into an exception so that the catch block rolls back and
				// records the resolved message.
				if (!saveResult.isSuccess()) {
					result.put("success", false);
					throw new KDBizException(SitDataServiceHelper.resolveMessage(saveResult));
				}
				coordBizHandlers = context.handlersOf(CoordBizStage.END_OPERATE);
				if (!CollectionUtils.isEmpty(coordBizHandlers)) {
					for (CoordBizSaveHandler coordBizHandler : coordBizHandlers) {
						Map<String, Object> res = coordBizHandler.handle(entityMap, paramsOfEntity, verifBill, context);
						if (!MapUtils.getBooleanValue(res, "success", true)) {
							throw new RuntimeException(res.get("message").toString());
						}
					}
				}
			
			} catch (Exception ex) {
				LOG.error("Error occurs when coordination ItcEmployeeCoordBizService.saveBizObjects", ex);
				// Marks rollback and records the message, or the exception's simple class name
				// when the message is empty, so the caller always gets a non-empty reason.
				required.markRollback();
				result.put("success", false);
				String message = ex.getMessage();
				if (!StringUtils.isEmpty(message)) {
					result.put("message", message);
				} else {
					result.put("message", ex.getClass().getSimpleName());
				}
			} finally {
				// Closing in finally ends the transaction on every path, whether it commits or
				// rolls back.
				required.close();
			}

			// Follow-up work runs only if the transactional part left success true. Messages from
			// here on are collected into one text, one line per message.
			if (MapUtils.getBooleanValue(result, "success", true)) {
				StringBuilder messages = new StringBuilder();
				Object message = result.get("message");
				if (message != null) {
					messages.append(message).append('\n');
				}
				//进行后置操作处理
				if(needAudit) {
					// Submit and audit run in a separate transaction after the save committed. A
					// failure there rolls back only these steps and adds a message, while success
					// stays true.
					TXHandle requiredAudit = TX.required();
					try {
						opImpl = new OperationServiceImpl();
						// Reloads the saved file by the bill's id, so submit and audit act on the
						// persisted record.
						taxFile = fileServiceHelper.loadOne(taxFileBill.get("id"));
						
						operateOption = SitDataServiceHelper.unLimitPermissionOption();
						operateOption.setVariableValue("ITCFILE_ACTIONWAY", "2");
						OperationResult submitResult = opImpl.localInvokeOperation("submit", new DynamicObject[] { taxFile }, operateOption);
						if(!submitResult.isSuccess()) {
							throw new KDBizException(SitDataServiceHelper.resolveMessage(submitResult));
						}
						operateOption = SitDataServiceHelper.unLimitPermissionOption();
						operateOption.setVariableValue("ITCFILE_ACTIONWAY", "2");
						submitResult = opImpl.localInvokeOperation("audit", new DynamicObject[] { taxFile }, operateOption);
						if(!submitResult.isSuccess()) {
							throw new KDBizException(SitDataServiceHelper.resolveMessage(submitResult));
						}
					} catch (Exception ex) {
						requiredAudit.markRollback();
						if (ex.getMessage() != null) {
							messages.append(ex.getMessage()).append('\n');
						}
					} finally {
						requiredAudit.close();
					}
				}
				
				// AFTER_OPERATE handlers cannot fail the method. Their messages are appended, and
				// an exception only adds its message and stops the remaining handlers.
				coordBizHandlers = context.handlersOf(CoordBizContext.CoordBizStage.AFTER_OPERATE);
				// 说明：请使用非事务管控操作，以免干扰上层事务。
				if (!CollectionUtils.isEmpty(coordBizHandlers)) {
					try {
						for (CoordBizSaveHandler coordBizHandler : coordBizHandlers) {
							Map<String, Object> res = coordBizHandler.handle(entityMap, paramsOfEntity, verifBill,
									context);
							message = res.get("message");
							if (message != null) {
								messages.append(message).append('\n');
							}
						}
						result.put("message", messages.toString());
					} catch (Exception ex) {
						if (ex.getMessage() != null) {
							messages.append(ex.getMessage()).append('\n');
						}
					}
				}
				// Drops the trailing newline of the last appended message before storing the
				// combined text.
				if (messages.length() > 0) {
					// 最后一位去掉换行符
					messages.deleteCharAt(messages.length() - 1);
					result.put("message", messages.toString());
				}
			}
		} catch (Exception ex) {
			// Wraps any unexpected error with the request trace id into a localized failure
			// message.
			LOG.error("Error occurs when saveBizObject", ex);
			result.put("success", false);
			result.put("message", ResManager.loadKDString("执行档案保存报错：（traceId:{0}）{1}", "TaxFileCoordServiceHelper_5", "sit-itc-business",
					RequestContext.get().getTraceId(), ex.getMessage()));
		}
		return result;
	}

	/**
	 * 执行前置生成处理。
	 *
	 * @return key - success，表示是否处理成功；key - message，失败时的提示信息。
	 */
	public static Map<String, Object> beforeGenerate(List<DynamicObject> chgRecords, CoordBizBeforeGenerateHandler handler) {

		// Success unless the extension handler reports otherwise.
		Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
		// 默认操作成功
		result.put("success", true);

		// The standard linking runs unless a handler exists and declares that it replaces it. A
		// handler that does not replace it runs after the standard step.
		if (handler == null || !handler.isReplaceStd()) {
			List<Long> employeeIds = chgRecords.stream().map(ele -> ele.getLong("employee.id")).collect(Collectors.toList());
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
			// Loads the relevant tax files of all employees in the change records, except those
			// with status "E" or data status "-2".
			DynamicObject[] taxFileArr = serviceHelper.load("id,employee.id,empposorgrel",
					new QFilter[] { new QFilter("employee.id", QCP.in, employeeIds),
							new QFilter("status", QCP.not_equals, "E"),
							new QFilter("datastatus", QCP.not_equals, "-2")
					});
			if (ArrayUtils.isEmpty(taxFileArr)) {
				return result;
			}
			// 构造员工雇佣关系
			QFilter filter = EmployeeHelper.getEmpposLatestRecordFilter();
			HRBaseServiceHelper empPosOrgRelHelper = new HRBaseServiceHelper("hsbs_empposorgrel");
			// Uses the platform filter for each employee's latest position-organization record.
			// When none exist, nothing is changed or saved.
			DynamicObject[] empPosOrgRels = empPosOrgRelHelper.queryOriginalArray("id,employee.id",
					new QFilter[] { new QFilter("employee.id", QCP.in, employeeIds), filter });
			if (ArrayUtils.isEmpty(empPosOrgRels)) {
				return result;
			}
			// Keeps the first relation per employee if duplicates occur, so toMap never throws on
			// a repeated key.
			Map<Long, DynamicObject> relMap = Arrays.stream(empPosOrgRels)
					.collect(Collectors.toMap(ele -> ele.getLong("employee.id"), ele -> ele, (k1, k2) -> k1));
			// Files of employees without a relation keep their current value. All loaded files are
			// saved afterwards, changed or not.
			for (DynamicObject taxFile : taxFileArr) {
				DynamicObject rel = relMap.get(taxFile.getLong("employee.id"));
				if (rel != null) {
					taxFile.set("empposorgrel", rel.get("id"));
				}
			}
			serviceHelper.save(taxFileArr);
		}
		if (handler != null) {
			Map<String, Object> map = handler.beforeGenerate(chgRecords);
			// A handler result without a success key is treated as success. Only an explicit false
			// copies its message into the result.
			if (!MapUtils.getBooleanValue(map, "success", true)) {
				result.put("success", false);
				result.put("message", map.get("message"));
			}
		}
		return result;
	}

	/**
	 * Returns, for each full field key, the filters that limit lookup choices. Strategy "7" starts
	 * from the private filters and every other strategy from the non-private ones.
	 */
	public static Map<String, List<QFilter>> matchFilesForField(List<String> fullFiledKeys, Long orgId,
			String ctrlStrategy, CoordBizFieldFilterGenerator filterGenerator) {
		Map<String, List<QFilter>> result = Maps.newHashMapWithExpectedSize(fullFiledKeys.size());

		// Without a generator the default one is used, so the calls below always have a target.
		if (filterGenerator == null) {
			filterGenerator = CoordBizFieldFilterGenerator.Default.DEFAULT;
		}

		if("7".equals(ctrlStrategy)) {
			for (String fullFiledKey : fullFiledKeys) {
				List<QFilter> extFilters = filterGenerator.generateFilters(fullFiledKey, orgId, "7");
				// A null list from the generator means it adds nothing, and only the standard
				// filters apply.
				if (extFilters == null) {
					result.put(fullFiledKey, getPrivateFilter(fullFiledKey, orgId));
				} else {
					// When the generator says it replaces the standard filters, only its own list
					// is used. Otherwise its list is appended to a fresh, mutable list of standard
					// filters.
					if (filterGenerator.isReplaceStd(fullFiledKey, orgId, "7")) {
						result.put(fullFiledKey, extFilters);
					} else {
						List<QFilter> stdFilters = getPrivateFilter(fullFiledKey, orgId);
						stdFilters.addAll(extFilters);
						result.put(fullFiledKey, stdFilters);
					}
				}
			}
		} else {
			for (String fullFiledKey : fullFiledKeys) {
				List<QFilter> extFilters = filterGenerator.generateFilters(fullFiledKey, orgId, ctrlStrategy);
				if (extFilters == null) {
					result.put(fullFiledKey, getNonPrivateFilter(fullFiledKey, orgId));
				} else {
					if (filterGenerator.isReplaceStd(fullFiledKey, orgId, ctrlStrategy)) {
						result.put(fullFiledKey, extFilters);
					} else {
						List<QFilter> stdFilters = getNonPrivateFilter(fullFiledKey, orgId);
						stdFilters.addAll(extFilters);
						result.put(fullFiledKey, stdFilters);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Standard filters for shared strategies. Keys are compared in lower case, so
	 * "ITC_TAXFILE.TAXUNIT.ID" matches too, and unknown keys get an empty mutable list.
	 */
	private static List<QFilter> getNonPrivateFilter(String fullFiledKey, Long orgId) {
		List<QFilter> filters;
		switch (fullFiledKey.toLowerCase(Locale.ROOT)) {
	    case "itc_taxfile.empgroup.id":
	        filters = Lists.newArrayList(HrDataCoordBizService.getEmpGroupQfilter("itc"));
	        break;
	    case "itc_taxfile.taxunit.id":
	        filters = Lists.newArrayList(HrDataCoordBizService.getEnableQFilter(), HrDataCoordBizService.getStatusQFilter());
	        break;
	    case "itc_taxfile.org.id":
	        // The organization filter requires fishrtax "1". An always-true condition is used when
	        // the user has permission on all organizations, otherwise the ids are restricted to
	        // the permitted ones.
	        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("itc", "itc_taxfile");
	        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
	        QFilter all = new QFilter("1", "=", 1);
	        QFilter f = isAllOrgPermission ? all : new QFilter("id", QCP.in, permOrgs.getHasPermOrgs());
	        filters = Lists.newArrayList(new QFilter("fishrtax", QCP.equals, "1"), f);
	        break;
	    default:
	    	filters = Lists.newArrayList();
	        break;
		}
		return filters;
	}

	/**
	 * Same as the non-private filters, except that the employee group lookup is limited by a fixed
	 * business field together with the enable and status filters.
	 */
	private static List<QFilter> getPrivateFilter(String fullFiledKey, Long orgId) {
		List<QFilter> filters;
		switch (fullFiledKey.toLowerCase(Locale.ROOT)) {
	    case "itc_taxfile.empgroup.id":
	        filters = Lists.newArrayList(new QFilter("bussinessfield", QCP.equals, 107030L), HrDataCoordBizService.getEnableQFilter(), HrDataCoordBizService.getStatusQFilter());
	        break;
	    case "itc_taxfile.taxunit.id":
	        filters = Lists.newArrayList(HrDataCoordBizService.getEnableQFilter(), HrDataCoordBizService.getStatusQFilter());
	        break;
	    case "itc_taxfile.org.id":
	        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("itc", "itc_taxfile");
	        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
	        QFilter all = new QFilter("1", "=", 1);
	        QFilter f = isAllOrgPermission ? all : new QFilter("id", QCP.in, permOrgs.getHasPermOrgs());
	        filters = Lists.newArrayList(new QFilter("fishrtax", QCP.equals, "1"), f);
	        break;
	    default:
	    	filters = Lists.newArrayList();
	        break;
		}
		return filters;
	}

}
