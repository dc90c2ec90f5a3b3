/*
 * Refreshes the tax personnel records (itc_taxdatabasic) of one tax task on worker threads:
 * queryData turns each assigned id list into PreTaxDataBasicUnit items, and handleData processes
 * them one batch at a time. The key "existedTaxDataBasicList" means the ids are existing records
 * to load and update; any other key means tax file ids from which new records are built. Each
 * batch first claims its tax files by writing rows to sitbs_taxcalmutex under a cluster lock and
 * drops units whose files another batch holds. It then saves in its own transaction and always
 * deletes its mutex rows at the end. Threads share allFileIds and existedNewData, which
 * afterHandleDataBatch reads to report a total and to settle the task's status or lock.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.watch.lock.TaxTaskInitLock;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.api.WatchDogService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class UpdateTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit> {

	private final static Log LOGGER = LogFactory.getLog(UpdateTaxDataBasicTask.class);

	/**
	 * Shared by every instance; the static block registers the mutex entity and its "watchdog"
	 * field with it, and lockTaxCalData stamps each new mutex row with its flag().
	 */
	protected static final WatchDogService watchDogService = BizServiceFactory.lookupV2
			(WatchDogService.class, "sitWatchDogService");

	/**
	 * Captured once per task instance, so every batch of this run writes the same operatekey and a
	 * batch key of operateKey plus "_" plus the batch index; release deletes only rows matching
	 * both.
	 */
	private final String operateKey = RequestContext.getOrCreate().getTraceId();

	private final IFormView view;

	private final TaxTaskEntity taxTaskEntity;

	/**
	 * Stays the empty string when there is no view; afterHandleDataBatch uses a non-empty value to
	 * release TaxTaskInitLock instead of writing the task status itself.
	 */
	private String lockUuid = "";


	/**
	 * Keyed by tax file boid; in the update branch a record whose taxfileboid has no entry here is
	 * treated as abandoned.
	 */
	private final Map<Long, Long> allTaxFileIdMap;

	static {
		watchDogService.registerWatchObject("sitbs_taxcalmutex", "watchdog");
	}

	/**
	 * Written concurrently by all worker threads in handleData; its size is published to the page
	 * cache as "totalNum" after a successful run.
	 */
	private final Set<Long> allFileIds = new NullableConcurrentHashSet<>(16);

	/**
	 * Becomes true once any queryData call receives a non-empty id list for a key other than
	 * "existedTaxDataBasicList", and never resets; it selects the status branch in
	 * afterHandleDataBatch.
	 */
	private final AtomicBoolean existedNewData = new AtomicBoolean(false);


	public UpdateTaxDataBasicTask(IFormView view, TaxTaskEntity taxTaskEntity,
								  Map<Long, Long> allTaxFileIdMap) {
		this.view = view;
		this.taxTaskEntity = taxTaskEntity;
		this.allTaxFileIdMap = allTaxFileIdMap;
		// The view may be null (a run without a form), in which case no lock uuid is read and
		// openProcessHandler returns the default handler.
		if (view != null) {
			lockUuid = view.getPageCache().get("lockuuid");
		}
	}

	@Override
	protected List<PreTaxDataBasicUnit> queryData(String key, List<?> data) {
		Stopwatch stopwatch = Stopwatch.createStarted();

		LOGGER.info("1---thread is [{}], task number is [{}], begin queryData, data size is [{}]",
				Thread.currentThread().getName(), taxTaskEntity.getNumber(), data.size());

		// This key carries ids of existing itc_taxdatabasic records; the unchecked cast to Long
		// below fails if any element is not a Long.
		if ("existedTaxDataBasicList".equals(key)) {

			List<Long> existedTaxDataBasicList = Lists.newArrayListWithExpectedSize(data.size());
			for (Object obj : data) {
				existedTaxDataBasicList.add((Long) obj);
			}
			QFilter qFilter = new QFilter("id", "in", existedTaxDataBasicList);

			HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");

			// The selected fields include taxfile.boid and taxfileboid, which handleData uses for
			// keying and for lookup in allTaxFileIdMap.
			DynamicObject[] dys = taxDataBasicHelper.query(
					"id,changetype,declarestatus,srcrefnum,taxfile.boid,taxfileboid,status," +
							"modifier,modifytime,taxfile,employeevid,empposorgrel," +
							"taxunit,org,personstatus,taxfile.taxstatus,taxcontact,employment," +
							"bankcard,investor,overseasperson," +
							"specialinfo,yearmonth", new QFilter[]{qFilter});

			List<PreTaxDataBasicUnit> preTaxDataBasicUnits =
					InitTaxDataBasicHelper.taxDataBasicDyList2PreTaxDataBasicUnitList(Arrays.stream(dys)
							.collect(Collectors.toList()));

			LOGGER.info("2---existedTaxDataBasicList---thread is [{}], task number is [{}], get preTaxDataBasicUnits size is [{}], time is [{}]",
					Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnits.size(), stopwatch.elapsed().toMillis());

			stopwatch.stop();

			return preTaxDataBasicUnits;
		}


		// Every other key carries tax file ids, from which the helper builds units that do not yet
		// have a tax data record.
		List<Long> taxFileFidList = Lists.newArrayListWithExpectedSize(data.size());
		for (Object obj : data) {
			taxFileFidList.add((Long) obj);
		}

		if (!CollectionUtils.isEmpty(taxFileFidList)) {
			// Flagging happens before the units are built, so an empty result from the helper
			// still counts as new data if ids were passed in.
			this.existedNewData.getAndSet(true);
		}

		Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = InitTaxDataBasicHelper
				.getPreTaxDataBasicUnitMap(taxFileFidList);

		LOGGER.info("2---newTaxFileIdMap---thread is [{}], task number is [{}], get preTaxDataBasicUnitMap size is [{}], time is [{}]",
				Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitMap.size(), stopwatch.elapsed().toMillis());

		stopwatch.stop();

		return Lists.newArrayList(preTaxDataBasicUnitMap.values());
	}

	@Override
	protected BatchResult<PreTaxDataBasicUnit>
	handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {
		// The same key that queryData received, so it tells which kind of units this batch holds.
		String dataKey = dataBatch.getDataKey();

		Stopwatch stopwatch = Stopwatch.createStarted();

		Set<Long> taxFileIds = null;
		try {

			List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = dataBatch.getDataList();
			taxFileIds = Sets.newHashSetWithExpectedSize(preTaxDataBasicUnitList.size());
			Map<PreTaxDataBasicUnit, Long> unitFileBoids = Maps.newHashMapWithExpectedSize(preTaxDataBasicUnitList.size());
			for (PreTaxDataBasicUnit unit : preTaxDataBasicUnitList) {
				Long fileBoid = unit.getTaxFileBoid();
				// The boid is resolved only for units whose own boid is null or 0: first from the
				// tax data record's taxfileboid, else from the tax file's boid. Example: a unit
				// with boid null and a record with taxfileboid 42 adds 42 to both sets.
				if (fileBoid == null || fileBoid == 0) {
					DynamicObject basic = unit.getTaxDataBasic();
					if (basic != null) {
						fileBoid = basic.getLong("taxfileboid");
					} else if (unit.getTaxFileDy() != null) {
						fileBoid = unit.getTaxFileDy().getLong("boid");
					}
				}
				taxFileIds.add(fileBoid);
				allFileIds.add(fileBoid);
				unitFileBoids.put(unit, fileBoid);
			}
			// The batch key includes the batch index, so a rerun of the same batch finds its own
			// rows and does not count them as held elsewhere.
			Set<Long> failFileIds = lockTaxCalData(taxFileIds,
					taxTaskEntity.getId(),
					operateKey,
					operateKey + "_" + dataBatch.getBatchIndex());
			if (!CollectionUtils.isEmpty(failFileIds)) {
				// Units are dropped by comparing their boid, as resolved above, with the ids returned
				// as held by another batch.
				preTaxDataBasicUnitList.removeIf(ele -> failFileIds.contains(unitFileBoids.get(ele)));
			}
			// When every unit was dropped, the batch still reports success with an empty list.
			if (CollectionUtils.isEmpty(preTaxDataBasicUnitList)) {
				return new BatchResult<>(Boolean.TRUE, preTaxDataBasicUnitList);
			}

			if (!"existedTaxDataBasicList".equals(dataKey)) {
				HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");

				LOGGER.info("1---newTaxFileIdMap---thread is [{}], task number is [{}], preTaxDataBasicUnitList size is [{}], time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitList.size(), stopwatch.elapsed().toMillis());

				// Passing null as the third argument; the built records are saved as one array in
				// a fresh transaction.
				List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity,
						preTaxDataBasicUnitList, null);

				LOGGER.info("2---newTaxFileIdMap---thread is [{}], task number is [{}], createNewTaxDataBasic finish size is [{}], time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), newTaxDataBasic.size(), stopwatch.elapsed().toMillis());

				LOGGER.info("3---newTaxFileIdMap---thread is [{}], task number is [{}], TX begin, time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

				// requiresNew gives each batch its own transaction, so one batch's failure rolls
				// back only its own save.
				TXHandle txHandle = TX.requiresNew();

				try {
					taxDataBasicHelper.save(newTaxDataBasic.toArray(new DynamicObject[0]));
					LOGGER.info("task number is {}, invoke handleData and newTaxDataBasic size is {}",
							taxTaskEntity.getNumber(), newTaxDataBasic.size());
				} catch (Exception e) {
					// The rollback is marked before close in finally, and the batch reports
					// failure with its units.
					txHandle.markRollback();
					LOGGER.error("save newTaxDataBasic to DB occur exception:", e);
					return new BatchResult<>(Boolean.FALSE, preTaxDataBasicUnitList);
				} finally {
					txHandle.close();
				}

				LOGGER.info("4---newTaxFileIdMap---thread is [{}], task number is [{}], TX end, time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

				stopwatch.stop();

				return new BatchResult<>(Boolean.TRUE, preTaxDataBasicUnitList);
			}

			// From here on the units hold existing records, whose records are updated rather than
			// created.
			List<DynamicObject> taxDataBasicDyList = preTaxDataBasicUnitList.stream()
					.map(PreTaxDataBasicUnit::getTaxDataBasic)
					.collect(Collectors.toList());

			LOGGER.info("1---existedTaxDataBasicList---thread is [{}], task number is [{}], taxDataBasicDyList size is [{}], time is [{}]",
					Thread.currentThread().getName(), taxTaskEntity.getNumber(), taxDataBasicDyList.size(), stopwatch.elapsed().toMillis());

			if (CollectionUtils.isEmpty(taxDataBasicDyList)) {
				return new BatchResult<>(Boolean.TRUE, preTaxDataBasicUnitList);
			}

			// Keyed by taxfile.boid; if two records share a boid the first one is kept, e.g. two
			// records for boid 7 leave only the earlier in the map.
			Map<Long, DynamicObject> taxDataBasicDysMap = taxDataBasicDyList.stream()
					.collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"),
							dy -> dy, (k1, k2) -> k1));

			LOGGER.info("2---existedTaxDataBasicList---thread is [{}], task number is [{}], get taxDataBasicDysMap size is [{}], time is [{}]",
					Thread.currentThread().getName(), taxTaskEntity.getNumber(), taxDataBasicDysMap.size(), stopwatch.elapsed().toMillis());

			try {

				// Empty containers are handed to the helpers to fill; the abandoned list and the
				// not-updated map are saved later together with the updated records.
				List<DynamicObject> abandonedTaxDataBasicDys = Lists
						.newArrayListWithExpectedSize(taxDataBasicDyList.size());
				InitTaxDataBasicHelper
						.filterAbandonedTaxDataBasic(taxDataBasicDysMap,
								abandonedTaxDataBasicDys);

				Map<Long, DynamicObject> unUpdatedTaxDataBasic = Maps
						.newHashMapWithExpectedSize(taxDataBasicDysMap.size());
				InitTaxDataBasicHelper
						.filterUpdatedTaxDataBasic(taxDataBasicDysMap,
								unUpdatedTaxDataBasic);

				LOGGER.info("task number is {}, invoke handleData and after filter the taxDataBasicDysMap keyset is {}",
						taxTaskEntity.getNumber(), taxDataBasicDysMap.keySet().toString());
				LOGGER.info("task number is {}, invoke handleData and after filter the unUpdatedTaxDataBasic keyset is {}",
						taxTaskEntity.getNumber(), unUpdatedTaxDataBasic.keySet().toString());

				LOGGER.info("3---existedTaxDataBasicList---thread is [{}], task number is [{}], filterUpdatedTaxDataBasic finish, time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

				InitTaxDataBasicHelper
						.filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(
								unUpdatedTaxDataBasic);

				// Both maps are keyed by the record's taxfileboid; updatedTaxFileIdMap pairs that
				// boid with the value found in allTaxFileIdMap.
				Map<Long, DynamicObject> updateTaxDataBasicMap = Maps
						.newHashMapWithExpectedSize(taxDataBasicDyList.size());
				Map<Long, Long> updatedTaxFileIdMap = Maps
						.newHashMapWithExpectedSize(taxDataBasicDyList.size());
				// Records still in the map after filtering are split: a boid found in
				// allTaxFileIdMap is updated, any other is added to the abandoned list.
				taxDataBasicDysMap.values().forEach(dy -> {
					Long taxFileBoid = dy.getLong("taxfileboid");
					Long taxFileFid = allTaxFileIdMap.get(taxFileBoid);
					if (null != taxFileFid) {
						updateTaxDataBasicMap.put(taxFileBoid, dy);
						updatedTaxFileIdMap.put(taxFileBoid, taxFileFid);
					} else {
						abandonedTaxDataBasicDys.add(dy);
					}
				});

				LOGGER.info("task number is {}, invoke handleData and after second filter the updatedTaxFileIdMap keyset is {}",
						taxTaskEntity.getNumber(), updatedTaxFileIdMap.keySet().toString());
				LOGGER.info("task number is {}, invoke handleData and after second filter the abandonedTaxDataBasicDys idList is {}",
						taxTaskEntity.getNumber(),
						abandonedTaxDataBasicDys.stream()
								.map(dy -> dy.getLong("taxfile.boid"))
								.collect(Collectors.toList()).toString());

				LOGGER.info("4---existedTaxDataBasicList---thread is [{}], task number is [{}], doUpdateTaxDataBasic begin, time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

				InitTaxDataBasicHelper.doUpdateTaxDataBasic(taxTaskEntity,
						updateTaxDataBasicMap,
						updatedTaxFileIdMap,
						abandonedTaxDataBasicDys,
						unUpdatedTaxDataBasic);

				LOGGER.info("5---existedTaxDataBasicList---thread is [{}], task number is [{}], doUpdateTaxDataBasic finish, time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

				// Abandoned, updated and not-updated records are saved in one array, so all three
				// kinds commit or roll back together.
				List<DynamicObject> allTaxDataBasicDys = Lists.newArrayListWithExpectedSize(
						updateTaxDataBasicMap.size() + abandonedTaxDataBasicDys.size()
								+ unUpdatedTaxDataBasic.size());
				for (DynamicObject abandonedTaxDataBasicDy : abandonedTaxDataBasicDys) {
					// mark as abandoned
					abandonedTaxDataBasicDy.set("status", "E");
					allTaxDataBasicDys.add(abandonedTaxDataBasicDy);
				}
				for (Map.Entry<Long, DynamicObject> entry : updateTaxDataBasicMap
						.entrySet()) {
					allTaxDataBasicDys.add(entry.getValue());
				}

				for (Map.Entry<Long, DynamicObject> entry : unUpdatedTaxDataBasic
						.entrySet()) {
					allTaxDataBasicDys.add(entry.getValue());
				}

				// Every saved record, including the abandoned ones, is stamped with the task's
				// year-month.
				for (DynamicObject taxDataBasicDy : allTaxDataBasicDys) {
					taxDataBasicDy.set("yearmonth", taxTaskEntity.yearMonth());
				}

				LOGGER.info("6---existedTaxDataBasicList---thread is [{}], task number is [{}], TX begin, time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

				// A second requiresNew transaction, independent of any transaction the caller
				// holds.
				TXHandle txHandle = TX.requiresNew();

				try {
					HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
					taxDataBasicHelper.save(allTaxDataBasicDys.toArray(new DynamicObject[0]));
					LOGGER.info("task number is {}, save allTaxDataBasicDys to DB the allTaxDataBasicDys size is {}",
							taxTaskEntity.getNumber(), allTaxDataBasicDys.size());
				} catch (Exception e) {
					txHandle.markRollback();
					LOGGER.error("save allTaxDataBasicDys to DB occur exception:", e);
					return new BatchResult<>(Boolean.FALSE, preTaxDataBasicUnitList);
				} finally {
					txHandle.close();
				}

				LOGGER.info("7---existedTaxDataBasicList---thread is [{}], task number is [{}], TX end, time is [{}]",
						Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

				stopwatch.stop();

				return new BatchResult<>(Boolean.TRUE, preTaxDataBasicUnitList);
			} catch (Exception e) {
				LOGGER.error("task number is {}, invoke handleData occur exception {}", taxTaskEntity.getNumber(), e);
				return new BatchResult<>(Boolean.FALSE, preTaxDataBasicUnitList);
			}
		} finally {
			// Runs on every exit path; passing null drops the tax file filter, so all rows of this
			// operate key and batch key are deleted, including rows kept from an earlier attempt.
			releaseMutexByDataFlags(null, operateKey, operateKey + "_" + dataBatch.getBatchIndex());
		}
	}

	@Override
	protected ProcessHandler openProcessHandler() {
		// Without a form there is nothing to show progress on, so the default handler is used.
		if (Objects.isNull(view)) {
			return ProcessHandler.DEFAULT;
		}
		processHandler = new BaseProcessHandler();
		// The cond map carries an empty fieldVal, the parentProcess callback and the dialog title;
		// closeCallBack is added only for the forms recognised below.
		Map<String, Object> cond = new HashMap<>(2);
		Map<String, Object> fieldVal = new HashMap<>(2);
		cond.put("fieldVal", fieldVal);
		cond.put("callback", "parentProcess");
		Map<String, Object> labelVal = new HashMap<>(2);
		cond.put("labelVal", labelVal);
		labelVal.put("title", ResManager.loadKDString("正在更新个税人员", "UpdateTaxDataBasicTask_0", "sit-itc-business"));
		// The close callback is chosen by the list's bill form id; other lists get no callback.
		if (view instanceof IListView) {
			if ("itc_taxdatabasic".equals(((IListView) view).getBillFormId())) {
				cond.put("closeCallBack",
						new CloseCallBack("kd.sit.itc.formplugin.web.tax.TaxFileDeclarePlugin", "afterprocessclose"));
			} else if ("itc_taxpreparedata".equals(((IListView) view).getBillFormId())) {
				cond.put("closeCallBack",
						new CloseCallBack("kd.sit.itc.formplugin.web.taskguide.TaxPrepareDataList", "afterprocessclose"));
			}
		}
		// Checked after the list cases, so a view matching both would end with this callback.
		if (view instanceof IBillView && "itc_taxtask".equals(((IBillView) view).getEntityId())) {
			cond.put("closeCallBack",
					new CloseCallBack("kd.sit.itc.formplugin.web.taxtask.TaxTaskEdit", "afterprocessclose"));
		}
		IPageCache pageCache = view.getPageCache();
		String exportPersonReport = pageCache.get("exportPersonReport");
		// When the page cache marks a pending person report export, the title is replaced to say
		// the export follows.
		if ("exportPersonReport".equals(exportPersonReport)) {
			labelVal.put("title",
					ResManager.loadKDString("正在更新个税人员，稍后将导出人员报送表", "UpdateTaxDataBasicTask_2", "sit-itc-business"));
		}
		LOGGER.info("thread is [{}], allTaxFileIdMap.size is [{}], processHandler.open", Thread.currentThread().getName(), allTaxFileIdMap.size());
		processHandler.open(view, ResManager.loadKDString("更新个税人员进度条", "UpdateTaxDataBasicTask_1", "sit-itc-business"), cond);
		return processHandler;
	}


	@Override
	protected Map<String, Object> closeParams(int status) {
		// The status argument is ignored; the caller is always asked to refresh.
		Map<String, Object> result = new HashMap<>(2);
		result.put("processCallbackOp", "refresh");
		return result;
	}

	@Override
	protected BaseResult<PreTaxDataBasicUnit> afterHandleDataBatch(int status) {
		// Nothing is closed or written when the overall result failed; the method still returns
		// success.
		if (finalResult.isSuccess()) {
			processHandler.close(closeParams(status));
			// Counts distinct boids resolved across all batches, including ones whose units were
			// later dropped as locked. Without a view there is no page cache to write or read.
			if (view != null) {
				view.getPageCache().put("totalNum", String.valueOf(allFileIds.size()));
			}
			HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
			DynamicObject taskDy = taxTaskHelper.queryOne("id,taskstatus", taxTaskEntity.getId());
			String mark = view == null ? null : view.getPageCache().get("updateTaxDataBasicData");
			// New records were built: a held init lock is released by uuid, otherwise the task is
			// marked INIT_FINISH directly.
			if (existedNewData.get()) {
				if (!StringUtils.isEmpty(lockUuid)) {
					TaxTaskInitLock.unlock(taxTaskEntity.getId(), lockUuid);
				} else {
					taskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
					taxTaskHelper.saveOne(taskDy);
				}
			} else if (!Strings.isNullOrEmpty(mark)) {
				taskDy.set("taskstatus", taxTaskEntity.getTaskStatus());
				if (!StringUtils.isEmpty(lockUuid)) {
					// With a lock uuid, the task's own watchdog and lockuuid fields are cleared
					// instead of calling TaxTaskInitLock.unlock.
					taskDy.set("watchdog", null);
					taskDy.set("lockuuid", null);
				}
				taxTaskHelper.updateOne(taskDy);
				view.getPageCache().remove("updateTaxDataBasicData");
				LOGGER.info("finish updateTaxDataBasicData when modifying taxtask and taxtask id is [{}]",
						taskDy.getLong("id"));
			}
		}
		return BaseResult.success(null);
	}

	/**
	 * Deletes mutex rows matching both keys; the task id is not part of the filter.
	 */
	public void releaseMutexByDataFlags(Collection<Long> taxFileIds, String operateKey, String dataBatchKey) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
		List<QFilter> filters = Lists.newArrayListWithExpectedSize(3);
		filters.add(new QFilter("lockbatchkey", "=", dataBatchKey));
		filters.add(new QFilter("operatekey", "=", operateKey));
		// A null collection means every tax file of the batch, as handleData uses it.
		if (taxFileIds != null) {
			filters.add(new QFilter("taxfile", "in", taxFileIds));
		}
		serviceHelper.deleteByFilter(filters.toArray(new QFilter[0]));
	}

	/**
	 * Writes mutex records for the given tax files and returns the ids already held by another batch,
	 * or all ids if the distributed lock cannot be acquired.
	 */
	protected Set<Long> lockTaxCalData(Set<Long> taxFileIds, Long taskId, String operateKey, String lockBatchKey){
		// The cluster lock serialises the read-then-insert of mutex rows, so two batches cannot
		// both see a file as free and insert it.
		try (DLock lock = DLock.create("sitcs_tax_cal")) {
			if (lock.tryLock(100)) {
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
				final QFilter[] filter = new QFilter[2];
				filter[0] = new QFilter("taxfile", "in", taxFileIds);
				// Existing rows are looked up by task, while the rows inserted below carry their
				// own operate and batch keys.
				filter[1] = new QFilter("taxtask", "=", taskId);
				Set<Long> result = Sets.newHashSetWithExpectedSize(taxFileIds.size());
				DynamicObject[] objects = serviceHelper.query("id,taxfile,lockbatchkey", filter);
				if (!ArrayUtils.isEmpty(objects)) {
					for (DynamicObject obj : objects) {
						long failId = obj.getLong("taxfile");
						// The caller's set is changed in place: any file that already has a row is
						// removed so it is not inserted twice. Example: ids {1,2,3}, file 1 held
						// by this batch key and file 2 by another, leaves {3} to insert and
						// returns {2}.
						taxFileIds.remove(failId);
						if (!ObjectUtils.nullSafeEquals(lockBatchKey, obj.getString("lockbatchkey"))) {
							result.add(failId);
						}
					}
				}
				// Every file already had a row, so nothing is inserted.
				if (CollectionUtils.isEmpty(taxFileIds)) {
					return result;
				}
				int index = 0;
				// One flag is taken for the whole save, so all rows of this call carry the same
				// watchdog value.
				long flag = watchDogService.flag();
				DynamicObject[] taxCalLocks = new DynamicObject[taxFileIds.size()];
				for (Long taxFileId : taxFileIds) {
					taxCalLocks[index] = serviceHelper.generateEmptyDynamicObject();
					taxCalLocks[index].set("taxfile", taxFileId);
					taxCalLocks[index].set("taxtask", taskId);
					taxCalLocks[index].set("operatekey", operateKey);
					taxCalLocks[index].set("lockbatchkey", lockBatchKey);
					taxCalLocks[index].set("watchdog", flag);
					index++;
				}
				serviceHelper.save(taxCalLocks);
				return result;
			}
			// The lock was not obtained: every id is reported as held and the caller's set is
			// emptied, so the batch drops all its units.
			Set<Long> result = Sets.newHashSet(taxFileIds);
			taxFileIds.clear();
			return result;
		}
	}

}
