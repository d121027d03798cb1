/*
 * Exposes REST endpoints that let the schedule bench page add, move, copy, delete, lock, unlock,
 * release and cancel the release of production schedule plans by date. Each write endpoint works
 * on the open form view that belongs to the request's pageId. A handler turns the request map into
 * one or more ScheduleTableInteractModel objects and validates them through
 * ScheduleBenchViewService. It then puts them in the "pfcs" AppCache under pageId plus "_save" for
 * a single model or "_multi" for a list, and blocks in awaitProcess until that entry is gone. Only
 * after that does it read refreshed cell and capacity data back from the view. Each handler also
 * calls awaitProcess before building its model, so it starts only after the entries pending for
 * that page have cleared or timed out; exceptions inside the write handlers come back as
 * success=false with the stack trace text in errormsg.
 */
package kd.mmc.pfcs.kwc.v1.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.kwc.v1.annotation.GetMapping;
import kd.bos.kwc.v1.annotation.PostMapping;
import kd.bos.kwc.v1.annotation.RequestBody;
import kd.bos.kwc.v1.annotation.RequestMapping;
import kd.bos.kwc.v1.annotation.RequiresPermission;
import kd.bos.kwc.v1.annotation.RestController;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.mmc.pfcs.common.enums.ScheduleOperationEnum;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModelEXT;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.controller.model.headdto.BaseDTO;
import kd.mmc.pfcs.controller.model.headdto.CapacityDTO;
import kd.mmc.pfcs.controller.model.headdto.ScheduleCellDTO;
import kd.mmc.pfcs.controller.model.headdto.ShiftDTO;
import kd.mmc.pfcs.formplugin.schedulebench.ScheduleBenchViewService;

/**
 0. get1              get请求测试
 1. directaddnew      直接排产
 2. drag              拖拽排产计划
 3. delete            删除排产计划
 4. deleteall         批量删除排产计划
 5. copySchedule      复制排产计划
 6. updatelockstatus  锁定/解锁排产计划
 7. updatedropstatus  下达/取消下达排产计划
 **/
@RestController
@RequestMapping("/kd/pfcs/schedule/param")
public class SchedulePlanByDateController {

    /**
     * Used only by directAddNewSchedule, which logs the exception together with the pageId; the
     * other handlers return the error text without logging it.
     */
    private static final Log log = LogFactory.getLog(SchedulePlanByDateController.class);

    /**
     * Suffixes appended to the pageId to build cache keys. The _save key holds one pending
     * ScheduleTableInteractModel and the _multi key holds a pending list of models. The _opres key
     * holds the list of plan ids reported back as processed, and only awaitProcessReturnRes reads
     * it.
     */
    private static final String SUFFIX_SAVE = "_save";
    private static final String SUFFIX_MULTI = "_multi";
    private static final String SUFFIX_OPRES = "_opres";
    /**
     * Name of the AppCache region that holds every key built above; for page p the single-model
     * key is p + "_save", e.g. p_save.
     */
    private static final String KEY_APPCACHE = "pfcs";

    /**
     * Returns a fixed localized text and touches no cache, view or model, so a successful response
     * shows only that routing and the permission check passed.
     */
    @GetMapping("/get1")
    @RequiresPermission(entityNumber = "pfcs_schedulebench_main", permissionItemId = "47150e89000000ac")
    public String testGetSchedulePlanByDate() {
        return ResManager.loadKDString("get请求完成！可以发送请求！", "SchedulePlanByDateController_0", "mmc-pfcs-plugin");
    }

    /**
     * 上游传入参数：
     * headId：日期，yyyy-MM-dd字符串
     * treeId：产线id
     * cid: 班次id
     * seq: 班次内序号，整数
     * orderId：生产订单id
     * planQty: 排产数量
     * pageId: 当前view的pageId
     *
     * @param data 请求参数
     * @return 结果
     */
    @PostMapping("/directaddnew")
    @RequiresPermission(permitAll = true)
    public Map<String, Object> directAddNewSchedule(@RequestBody Map<String, Object> data) {
        // Every return path sets success, together with either errormsg or the schedule and
        // capacity data for the client.
        Map<String, Object> resMap = new HashMap<>();
        try {
            // All inputs are read as raw Objects and converted through String.valueOf, so a
            // missing key becomes the text "null" and fails in the BigDecimal, Long or Integer
            // parsing below, which ends in the catch block.
            Object headId = data.get("headId");
            Object treeId = data.get("treeId");
            Object cid = data.get("cid");
            Object seq = data.get("seq");
            Object orderId = data.get("orderId");
            Object planQty = data.get("planQty");
            Object pageId = data.get("pageId");

            // 等待处理标记消除
            awaitProcess(pageId);
            // The new plan id is generated before validation and later serves as the key for
            // reading the saved cell back; a rejected request simply discards it.
            long planId = ID.genLongId();

            // 获取view
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            ScheduleTableInteractModel interactModel = new ScheduleTableInteractModel();
            // The resource id is left unset here and is filled in from the view by
            // directAddSetResourceId before validation.
            interactModel.setOpKey(ScheduleOperationEnum.ADD.getValue());
            // The quantity is parsed from its text form, so a JSON 12.5 becomes BigDecimal 12.5
            // exactly, while a missing planQty gives "null" and throws NumberFormatException.
            interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
            interactModel.setLineId(parseDataToLong(treeId));
            interactModel.setPlanId(planId);
            interactModel.setOrderId(parseDataToLong(orderId));
            interactModel.setDate(DateUtils.parseDate(String.valueOf(headId), "yyyy-MM-dd"));
            interactModel.setClassId(parseDataToLong(cid));
            // seq must be integer text; a value such as 2.0 makes Integer.parseInt throw.
            interactModel.setScheduleSeq(Integer.parseInt(String.valueOf(seq)));
            // The view is looked up by pageId in the current session. This is the only handler
            // that checks it for null, and it returns a refresh-the-page error before any cache
            // entry is written.
            IFormView view = SessionManager.getCurrent().getView(String.valueOf(pageId));
            if (view == null) {
                resMap.put("success", Boolean.FALSE);
                resMap.put("errormsg", "页面会话已失效，请刷新页面后重试。pageId=" + pageId);
                return resMap;
            }
            // 设置设备id
            viewService.directAddSetResourceId(view, interactModel);

            // A blank message means the quantity check passed. Any other text is returned
            // unchanged as errormsg, and then nothing is put in the cache.
            String msg = viewService.addValidateQtyWithMsg(view, interactModel);
            if (StringUtils.isBlank(msg)) {
                // 将保存模型放入 AppCache，等待后台处理
                AppCache.get(KEY_APPCACHE).put(String.valueOf(pageId).concat(SUFFIX_SAVE), interactModel);
                // 等待处理标记消除
                awaitProcess(pageId);
                // Runs only after awaitProcess returns, so the cell reflects the saved plan when
                // the _save entry was taken in time. If the wait timed out after about 30 seconds,
                // this read still runs against whatever the view holds.
                ScheduleCellDTO scheduleCellDTO = viewService.getTableCellDtoByPlanId(view, interactModel.getPlanId());
                resMap.put("success", Boolean.TRUE);
                resMap.put("schedule", scheduleCellDTO);

                // 产能占用更新
                List<CapacityDTO> capacityDTOList =
                        viewService.getUpdateCapacityList(view
                                , Collections.singletonList(interactModel.getLineId())
                                , Collections.singletonList(interactModel.getDate())
                                , Collections.singletonList(parseDataToLong(cid))
                        );
                // Orders capacity rows by headId and then by sindex within the same headId, so the
                // client receives them in column order; List.sort requires the returned list to be
                // mutable.
                capacityDTOList.sort(Comparator.comparing(BaseDTO::getHeadId).thenComparingInt(dto -> dto.getSindex()));
                resMap.put("capacity", capacityDTOList);
                resMap.put("success", Boolean.TRUE);
            } else {
                resMap.put("success", Boolean.FALSE);
                resMap.put("errormsg", msg);
            }
            return resMap;
        } catch (Exception e) {
            // The client receives the full stack trace text as errormsg, and the log records the
            // same exception with the page it came from.
            log.error("directAddNewSchedule error, pageId=" + data.get("pageId"), e);
            resMap.put("success", Boolean.FALSE);
            resMap.put("errormsg", ExceptionUtils.getExceptionStackTraceMessage(e));
            return resMap;
        }
    }

    /**
     * Blocks the request thread while either the _save or the _multi entry for this page is still
     * in the cache, re-reading both after each one-second sleep. With neither entry present it
     * returns at once without sleeping. An interrupt during a sleep is rethrown as a
     * RuntimeException, which the calling handler's catch block turns into an error response.
     */
    private static void awaitProcess(Object pageId) {
        ScheduleTableInteractModel cacheModel = AppCache.get(KEY_APPCACHE)
                .get(String.valueOf(pageId).concat(SUFFIX_SAVE), ScheduleTableInteractModel.class);
        List<Map<String, Object>> multiCacheModel = (List<Map<String, Object>>) AppCache.get(KEY_APPCACHE)
                .get(String.valueOf(pageId).concat(SUFFIX_MULTI), List.class);

        // 等待处理标记消除，最多等待30次后清除标记
        int waitCount = 0;
        while (cacheModel != null || multiCacheModel != null) {
            try {
                Thread.sleep(1000);
                waitCount ++;
                // The count rises after each sleep, so both entries are removed when waitCount
                // reaches 30, roughly 30 seconds in. Removing them means a leftover entry cannot
                // hold up later requests for the same page forever.
                if (waitCount >= 30) {
                    AppCache.get(KEY_APPCACHE).remove(String.valueOf(pageId).concat(SUFFIX_SAVE));
                    AppCache.get(KEY_APPCACHE).remove(String.valueOf(pageId).concat(SUFFIX_MULTI));
                    break;
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Both keys are re-read on each round because either one alone keeps the loop running.
            cacheModel = AppCache.get(KEY_APPCACHE)
                    .get(String.valueOf(pageId).concat(SUFFIX_SAVE), ScheduleTableInteractModel.class);
            multiCacheModel = (List<Map<String, Object>>) AppCache.get(KEY_APPCACHE)
                    .get(String.valueOf(pageId).concat(SUFFIX_MULTI), List.class);
        }
    }

    /**
     * 阻塞操作等待，接收返回的成功处理id，最多等待30次，未返回时视为无成功id
     */
    private static List<Long> awaitProcessReturnRes(Object pageId) {
        // Unlike awaitProcess, this waits for an entry to appear: it polls the _opres key once per
        // second until a list is found.
        List<Long> successIds = (List<Long>) AppCache.get(KEY_APPCACHE).get(String.valueOf(pageId).concat(SUFFIX_OPRES), List.class);
        // 阻塞操作
        int waitCount = 0;
        // waitCount++ < 30 compares before incrementing, so the loop sleeps at most 30 times. It
        // runs for counts 0 through 29 and stops at 30 even if no list has arrived.
        while (successIds == null && waitCount++ < 30) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            successIds = (List<Long>) AppCache.get(KEY_APPCACHE).get(String.valueOf(pageId).concat(SUFFIX_OPRES), List.class);
        }
        // The key is removed in both outcomes, so a result read here is not read again by the next
        // drop request for the page. A missing result becomes an empty list, which the caller
        // counts as every plan failing.
        AppCache.get(KEY_APPCACHE).remove(String.valueOf(pageId).concat(SUFFIX_OPRES));
        return successIds == null ? Collections.emptyList() : successIds;
    }

    /**
     * 上游传入参数：
     * srcHeadId：原始日期，yyyy-MM-dd字符串
     * tgtHeadId：拖入日期，yyyy-MM-dd字符串
     * srcCid: 原始班次id
     * tgtCid: 拖入班次id
     * tgtSeq: 拖入班次内序号，整数
     * planId：拖动的排产计划id
     * resourceId：设备id
     * planQty: 排产数量
     * treeId：拖入产线id
     * orderId：生产订单id
     * pageId: 当前view的pageId
     *
     * @param data 请求参数
     * @return 结果
     */
    @PostMapping("/drag")
    @RequiresPermission(permitAll = true)
    public Map<String, Object> dragSchedule(@RequestBody Map<String, Object> data) {
        Map<String, Object> resMap = new HashMap<>();
        try {
            Object srcHeadId = data.get("srcHeadId");
            Object tgtHeadId = data.get("tgtHeadId");
            Object srcCid = data.get("srcCid");
            Object tgtCid = data.get("tgtCid");
            Object tgtSeq = data.get("tgtSeq");
            Object planId = data.get("planId");
            Object resourceId = data.get("resourceId");
            Object planQty = data.get("planQty");
            Object treeId = data.get("treeId");
            Object orderId = data.get("orderId");
            // pageId is converted to a String once, so the key building below can call concat
            // directly; a missing pageId becomes the text "null".
            String pageId = String.valueOf(data.get("pageId"));

            // 等待处理标记消除
            awaitProcess(pageId);

            // 获取view
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            ScheduleTableInteractModel interactModel = new ScheduleTableInteractModel();
            // UPDATE keeps the existing planId and sets the target date, class, sequence, line and
            // resource. The source date and class are used only for the capacity refresh below.
            interactModel.setOpKey(ScheduleOperationEnum.UPDATE.getValue());
            interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
            interactModel.setLineId(parseDataToLong(treeId));
            interactModel.setPlanId(parseDataToLong(planId));
            interactModel.setOrderId(parseDataToLong(orderId));
            interactModel.setDate(DateUtils.parseDate(String.valueOf(tgtHeadId), "yyyy-MM-dd"));
            interactModel.setClassId(parseDataToLong(tgtCid));
            interactModel.setResourceId(parseDataToLong(resourceId));
            interactModel.setScheduleSeq(Integer.parseInt(String.valueOf(tgtSeq)));
            IFormView view = SessionManager.getCurrent().getView(pageId);
            // The third argument is passed as null; as in the other handlers, a blank result means
            // the move may proceed to the cache hand-off.
            String msg = viewService.updateValidateQtyWithMsg(view, interactModel, null);
            if (StringUtils.isBlank(msg)) {
                AppCache.get(KEY_APPCACHE).put(pageId.concat(SUFFIX_SAVE), interactModel);
                // 等待处理标记消除
                awaitProcess(pageId);
                // The cell is read back with the request's own planId, since a move keeps the
                // plan's id.
                ScheduleCellDTO scheduleCellDTO = viewService.getTableCellDtoByPlanId(view, parseDataToLong(planId));
                resMap.put("schedule", scheduleCellDTO);

                // 原始日期
                Date srcDate = DateUtils.parseDate(String.valueOf(srcHeadId), "yyyy-MM-dd");
                // 产能占用更新
                List<CapacityDTO> capacityDTOList =
                        viewService.getUpdateCapacityList(view
                                , Collections.singletonList(interactModel.getLineId())
                                , Arrays.asList(interactModel.getDate(), srcDate)
                                , Arrays.asList(parseDataToLong(srcCid), parseDataToLong(tgtCid))
                        );
                // Capacity is requested for both the target and the source date and for both class
                // ids, so the rows the plan left and the rows it entered both come back. They are
                // then merged into one list ordered by headId and sindex.
                capacityDTOList.sort(Comparator.comparing(BaseDTO::getHeadId).thenComparingInt(dto -> dto.getSindex()));
                resMap.put("capacity", capacityDTOList);
                resMap.put("success", Boolean.TRUE);
            } else {
                resMap.put("success", Boolean.FALSE);
                resMap.put("errormsg", msg);
            }
            return resMap;
        } catch (Exception e) {
            resMap.put("success", Boolean.FALSE);
            resMap.put("errormsg", ExceptionUtils.getExceptionStackTraceMessage(e));
            return resMap;
        }
    }

    /**
     * 上游传入参数：
     * headId：日期，yyyy-MM-dd字符串
     * seq: 班次内序号，整数
     * planId：排产计划id
     * resourceId：设备id
     * cid: 班次id
     * planQty: 排产数量
     * treeId：产线id
     * orderId：生产订单id
     * pageId: 当前view的pageId
     *
     * @param data 请求参数
     * @return 结果
     */
    @PostMapping("/delete")
    @RequiresPermission(permitAll = true)
    public Map<String, Object> deleteSchedule(@RequestBody Map<String, Object> data) {
        Map<String, Object> resMap = new HashMap<>();
        try {
            Object headId = data.get("headId");
            Object seq = data.get("seq");
            Object planId = data.get("planId");
            Object resourceId = data.get("resourceId");
            Object cid = data.get("cid");
            Object planQty = data.get("planQty");
            Object treeId = data.get("treeId");
            Object orderId = data.get("orderId");
            String pageId = String.valueOf(data.get("pageId"));

            // 等待处理标记消除
            awaitProcess(pageId);

            // 获取view
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            ScheduleTableInteractModel interactModel = new ScheduleTableInteractModel();
            // DELETE carries the full plan data, not just the id, so deleteValidateQtyWithMsg sees
            // the quantity, date, class and resource of the plan being removed.
            interactModel.setOpKey(ScheduleOperationEnum.DELETE.getValue());
            interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
            interactModel.setLineId(parseDataToLong(treeId));
            interactModel.setPlanId(parseDataToLong(planId));
            interactModel.setOrderId(parseDataToLong(orderId));
            interactModel.setDate(DateUtils.parseDate(String.valueOf(headId), "yyyy-MM-dd"));
            interactModel.setClassId(parseDataToLong(cid));
            interactModel.setResourceId(parseDataToLong(resourceId));
            interactModel.setScheduleSeq(Integer.parseInt(String.valueOf(seq)));
            IFormView view = SessionManager.getCurrent().getView(pageId);

            // On a blank message the model is handed off through _save exactly like an add;
            // otherwise the message becomes errormsg.
            String msg = viewService.deleteValidateQtyWithMsg(view, interactModel);
            if (StringUtils.isBlank(msg)) {
                AppCache.get(KEY_APPCACHE).put(pageId.concat(SUFFIX_SAVE), interactModel);
                // 等待处理标记消除
                awaitProcess(pageId);
                // 产能占用更新
                List<CapacityDTO> capacityDTOList =
                        viewService.getUpdateCapacityList(view
                                , Collections.singletonList(interactModel.getLineId())
                                , Collections.singletonList(interactModel.getDate())
                                , Collections.singletonList(parseDataToLong(cid))
                        );
                capacityDTOList.sort(Comparator.comparing(BaseDTO::getHeadId).thenComparingInt(dto -> dto.getSindex()));
                resMap.put("capacity", capacityDTOList);
                // The deleted plan id is echoed back exactly as the client sent it, not as the
                // parsed long.
                resMap.put("deleteplanid", planId);
                resMap.put("success", Boolean.TRUE);
            } else {
                resMap.put("success", Boolean.FALSE);
                resMap.put("errormsg", msg);
            }
            // Runs after both the success branch and the validation-failure branch, so the
            // planstoreentity grid of the view is refreshed either way.
            view.updateView("planstoreentity");
            return resMap;
        } catch (Exception e) {
            resMap.put("success", Boolean.FALSE);
            resMap.put("errormsg", ExceptionUtils.getExceptionStackTraceMessage(e));
            return resMap;
        }
    }

    /**
     * 上游传入参数：
     * treeId：产线id
     * schedules: 需要删除的排产计划list
     * pageId: 当前view的pageId
     *
     * @param data 请求参数
     * @return 结果
     */
    @PostMapping("/deleteall")
    @RequiresPermission(permitAll = true)
    public Map<String, Object> deleteAllSchedule(@RequestBody Map<String, Object> data) {
        Map<String, Object> resMap = new HashMap<>();
        try {
            Object treeId = data.get("treeId");
            String pageId = String.valueOf(data.get("pageId"));
            Object schedules = data.get("schedules");

            List<ScheduleTableInteractModelEXT> interactModels = new ArrayList<>();

            // When schedules is missing or is not a list, the empty map is returned with no
            // success key and nothing is cached.
            if (schedules instanceof List) {
                // 等待处理标记消除
                awaitProcess(pageId);
                // Each element must be a map of one plan's fields. The line id always comes from
                // the top-level treeId, so every model in one request shares that line.
                List<Map<String, Object>> schedulesList = (List<Map<String, Object>>) schedules;
                for (Map<String, Object> schedule : schedulesList) {
                    Object status = schedule.get("status");
                    long planId = parseDataToLong(schedule.get("planId"));
                    Object planQty = schedule.get("planQty");
                    Object orderId = schedule.get("orderId");
                    Object headId = schedule.get("headId");
                    Object seq = schedule.get("seq");
                    Object cid = schedule.get("cid");
                    Object resourceId = schedule.get("resourceId");
                    Object billNo = schedule.get("planName");
                    // noCapacity is cast directly to Boolean: JSON true, false or an absent key
                    // (null) pass, and any other type throws ClassCastException into the catch
                    // block.
                    Object noCapacity = schedule.get("noCapacity");

                    ScheduleTableInteractModelEXT interactModel = new ScheduleTableInteractModelEXT();
                    interactModel.setOpKey(ScheduleOperationEnum.DELETE.getValue());
                    interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
                    interactModel.setLineId(parseDataToLong(treeId));
                    interactModel.setPlanId(planId);
                    interactModel.setOrderId(parseDataToLong(orderId));
                    interactModel.setDate(DateUtils.parseDate(String.valueOf(headId), "yyyy-MM-dd"));
                    interactModel.setClassId(parseDataToLong(cid));
                    interactModel.setResourceId(parseDataToLong(resourceId));
                    interactModel.setScheduleSeq(Integer.parseInt(String.valueOf(seq)));
                    interactModel.setStatus(String.valueOf(status));
                    interactModel.setBillNo(String.valueOf(billNo));
                    interactModel.setNoCapacity((Boolean) noCapacity);
                    interactModels.add(interactModel);
                }
                // The view is fetched only after the whole list has been parsed, so one malformed
                // entry aborts the request before any validation or caching.
                IFormView view = SessionManager.getCurrent().getView(pageId);

                ScheduleBenchViewService viewService = new ScheduleBenchViewService();
                // Validation runs on the whole list and returns one message. The code below counts
                // whatever is still in interactModels as successes, so the message is shown only
                // when the list got shorter or is empty.
                String msg = viewService.deleteValidateMsg(view, interactModels);
                // When at least one model remains, the whole list goes to the cache under _multi
                // in a single put. When none remain, the validation message is returned as the
                // error.
                if (interactModels.size() > 0) {
                    // 将保存模型放入 AppCache，等待后台处理
                    AppCache.get(KEY_APPCACHE).put(pageId.concat(SUFFIX_MULTI), interactModels);
                    // 等待处理标记消除
                    awaitProcess(pageId);
                    // 产能占用更新
                    Set<Date> dateList = new HashSet<>(interactModels.size());
                    // The sets remove duplicates, so capacity is fetched once per distinct date
                    // and class. For example, three plans on one date spread over two classes give
                    // one date and two class ids.
                    Set<Long> classIdList = new HashSet<>(interactModels.size());
                    // Taking the first model's line id matches every model, because all of them
                    // were given the same treeId.
                    Long lineId = interactModels.get(0).getLineId();
                    for (ScheduleTableInteractModelEXT interactModel : interactModels) {
                        dateList.add(interactModel.getDate());
                        classIdList.add(interactModel.getClassId());
                    }
                    List<CapacityDTO> capacityDTOList =
                            viewService.getUpdateCapacityList(view
                                    , Collections.singletonList(lineId)
                                    , new ArrayList<>(dateList)
                                    , new ArrayList<>(classIdList)
                            );
                    capacityDTOList.sort(Comparator.comparing(BaseDTO::getHeadId).thenComparingInt(ShiftDTO::getSindex));
                    resMap.put("capacity", capacityDTOList);
                    resMap.put("success", true);
                    // successIds are the plan ids of the models that remained after validation.
                    resMap.put("successIds", interactModels.stream().map(ScheduleTableInteractModel::getPlanId).collect(Collectors.toList()));
                    int successCount = interactModels.size();
                    // For example, 5 schedules sent with 3 left after validation give successCount
                    // 3 and failCount 2, and a warning message that includes msg. With no
                    // failures, the shorter success text without details is used.
                    int failCount = schedulesList.size() - successCount;
                    if (failCount > 0) {
                        String message = ResManager.loadKDString("成功{0}条，失败{1}条。详细信息：\r\n{2}"
                                , "SchedulePlanByDateController_1", "mmc-pfcs-plugin", new Object[]{successCount, failCount, msg});
                        resMap.put("message", message);
                        resMap.put("msgtype", "warning");
                    } else {
                        String message = ResManager.loadKDString("成功{0}条，失败{1}条。"
                                , "SchedulePlanByDateController_2", "mmc-pfcs-plugin", new Object[]{successCount, failCount});
                        resMap.put("message", message);
                        resMap.put("msgtype", "success");
                    }
                } else {
                    resMap.put("success", Boolean.FALSE);
                    resMap.put("errormsg", msg);
                }
            }
            return resMap;
        } catch (Exception e) {
            resMap.put("success", Boolean.FALSE);
            resMap.put("errormsg", ExceptionUtils.getExceptionStackTraceMessage(e));
            return resMap;
        }
    }

    /**
     * 上游传入参数：
     * treeId：产线id
     * copySchedule：复制的计划对应的map
     * headId：日期，yyyy-MM-dd字符串
     * seq: 班次内序号，整数
     * orderId：生产订单id
     * cid: 班次id
     * pageId: 当前view的pageId
     *
     * @param data 请求参数
     * @return 结果
     */
    @PostMapping("/copySchedule")
    @RequiresPermission(permitAll = true)
    public Map<String, Object> copySchedule(@RequestBody Map<String, Object> data) {
        Map<String, Object> resMap = new HashMap<>();
        try {
            Object copySchedule = data.get("copySchedule");
            Object headId = data.get("headId");
            Object seq = data.get("seq");
            Object cid = data.get("cid");
            // pageId stays an Object here and is converted with String.valueOf wherever a key or
            // view lookup needs it.
            Object pageId = data.get("pageId");
            Object treeId = data.get("treeId");
            Object orderId = data.get("orderId");

            Object resourceId, planQty;
            if (copySchedule instanceof Map) {
                Map<String, Object> copyScheduleMap = (Map<String, Object>) copySchedule;
                // Only the resource and the quantity come from the copied plan. The date, class,
                // sequence, line and order come from the drop target in the request.
                resourceId = copyScheduleMap.get("resourceId");
                planQty = copyScheduleMap.get("planQty");

                // 等待处理标记消除
                awaitProcess(pageId);
                // A fresh id is generated, so the copy is added as a new plan rather than updating
                // the source.
                long planId = ID.genLongId();

                // 获取view
                ScheduleBenchViewService viewService = new ScheduleBenchViewService();
                IFormView view = SessionManager.getCurrent().getView(String.valueOf(pageId));

                // 查找被复制的源计划
                Object sourcePlanId = copyScheduleMap.get("planId");
                // The source plan is located by comparing each planstoreentity row's plandataid1
                // with the source planId. The first matching row is used, and with no match the
                // request fails with a not-found message.
                DynamicObjectCollection planEntryEntity = view.getModel().getEntryEntity("planstoreentity");
                List<DynamicObject> planDynList = planEntryEntity.stream().filter(row -> row.getLong("plandataid1")
                        == parseDataToLong(sourcePlanId)).collect(Collectors.toList());
                if (planDynList.size() > 0) {
                    DynamicObject sourcePlanDyn = planDynList.get(0);
                    ScheduleTableInteractModelEXT interactModel = new ScheduleTableInteractModelEXT();
                    interactModel.setOpKey(ScheduleOperationEnum.ADD.getValue());
                    interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
                    interactModel.setLineId(parseDataToLong(treeId));
                    interactModel.setPlanId(planId);
                    // An orderId that is empty or "0" marks a plan without a production order. In
                    // that case the id is set to 0 and the material, unit, base unit and
                    // organization are copied from the source row. A missing orderId becomes
                    // "null", which is neither, so it takes the order branch and fails in
                    // parseDataToLong.
                    if (StringUtils.isNotEmpty(String.valueOf(orderId)) && !"0".equals(String.valueOf(orderId))) {
                        interactModel.setOrderId(parseDataToLong(orderId));
                    } else {
                        // 无生产订单，orderId = 0，按手工自建计划来做
                        interactModel.setOrderId(0L);
                        // 物料
                        long materialId = sourcePlanDyn.getLong("planmateriel1_id");
                        interactModel.setMaterialId(materialId);
                        // 单位
                        long unitId = sourcePlanDyn.getLong("planunit1_id");
                        interactModel.setUnitId(unitId);
                        // 基本单位
                        long baseUnitId = sourcePlanDyn.getLong("planbaseunit1_id");
                        interactModel.setBaseUnitId(baseUnitId);
                        // 组织
                        long orgId = sourcePlanDyn.getLong("planproductorg1_id");
                        interactModel.setOrgId(orgId);
                    }
                    interactModel.setDate(DateUtils.parseDate(String.valueOf(headId), "yyyy-MM-dd"));
                    interactModel.setClassId(parseDataToLong(cid));
                    interactModel.setResourceId(parseDataToLong(resourceId));
                    interactModel.setScheduleSeq(Integer.parseInt(String.valueOf(seq)));

                    // The same quantity validation and _save hand-off as a direct add, but on the
                    // extended model, so the copied material, unit and organization fields travel
                    // with it.
                    String msg = viewService.addValidateQtyWithMsg(view, interactModel);
                    if (StringUtils.isBlank(msg)) {
                        // 将保存模型放入 AppCache，等待后台处理
                        AppCache.get(KEY_APPCACHE).put(String.valueOf(pageId).concat(SUFFIX_SAVE), interactModel);
                        // 等待处理标记消除
                        awaitProcess(pageId);
                        ScheduleCellDTO scheduleCellDTO = viewService.getTableCellDtoByPlanId(view, planId);
                        resMap.put("schedule", scheduleCellDTO);
                        // 产能占用更新
                        List<CapacityDTO> capacityDTOList =
                                viewService.getUpdateCapacityList(view
                                        , Collections.singletonList(interactModel.getLineId())
                                        , Collections.singletonList(interactModel.getDate())
                                        , Collections.singletonList(parseDataToLong(cid))
                                );
                        capacityDTOList.sort(Comparator.comparing(BaseDTO::getHeadId).thenComparingInt(dto -> dto.getSindex()));
                        resMap.put("capacity", capacityDTOList);
                        resMap.put("success", Boolean.TRUE);
                    } else {
                        resMap.put("success", Boolean.FALSE);
                        resMap.put("errormsg", msg);
                    }
                } else {
                    resMap.put("success", Boolean.FALSE);
                    resMap.put("errormsg", ResManager.loadKDString("未找到当前复制的排产计划数据。", "SchedulePlanByDateController_3", "mmc-pfcs-plugin"));
                }
            } else {
                // A missing or non-map copySchedule ends the request with a null body rather than
                // a success=false map.
                return null;
            }
            return resMap;
        } catch (Exception e) {
            resMap.put("success", Boolean.FALSE);
            resMap.put("errormsg", ExceptionUtils.getExceptionStackTraceMessage(e));
            return resMap;
        }
    }

    /**
     * 上游传入参数：
     * treeId：产线id
     * targetStatus: 目标状态，"B" 为锁定，其他为解锁
     * schedules: 需要锁定或解锁的排产计划list
     * pageId: 当前view的pageId
     *
     * @param data 请求参数
     * @return 结果
     */
    @PostMapping("/updatelockstatus")
    @RequiresPermission(permitAll = true)
    public Map<String, Object> updateLockStatus(@RequestBody Map<String, Object> data) {
        Map<String, Object> resMap = new HashMap<>();
        try {
            Object targetStatus = data.get("targetStatus");
            Object treeId = data.get("treeId");
            String pageId = String.valueOf(data.get("pageId"));
            Object schedules = data.get("schedules");

            List<ScheduleTableInteractModelEXT> interactModels = new ArrayList<>();

            if (schedules instanceof List) {
                // 等待处理标记消除
                awaitProcess(pageId);

                List<Map<String, Object>> schedulesList = (List<Map<String, Object>>) schedules;
                for (Map<String, Object> schedule : schedulesList) {
                    Object status = schedule.get("status");
                    long planId = parseDataToLong(schedule.get("planId"));
                    Object planQty = schedule.get("planQty");
                    Object orderId = schedule.get("orderId");
                    Object headId = schedule.get("headId");
                    Object seq = schedule.get("seq");
                    Object cid = schedule.get("cid");
                    Object resourceId = schedule.get("resourceId");
                    Object billNo = schedule.get("planName");
                    Object noCapacity = schedule.get("noCapacity");

                    ScheduleTableInteractModelEXT interactModel = new ScheduleTableInteractModelEXT();
                    // Any targetStatus other than the text "B", including a missing one, produces
                    // UNLOCK for every model in the request.
                    interactModel.setOpKey(StringUtils.equals(String.valueOf(targetStatus), "B")
                            ? ScheduleOperationEnum.LOCK.getValue() : ScheduleOperationEnum.UNLOCK.getValue());
                    interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
                    interactModel.setLineId(parseDataToLong(treeId));
                    interactModel.setPlanId(planId);
                    interactModel.setOrderId(parseDataToLong(orderId));
                    interactModel.setDate(DateUtils.parseDate(String.valueOf(headId), "yyyy-MM-dd"));
                    interactModel.setClassId(parseDataToLong(cid));
                    interactModel.setResourceId(parseDataToLong(resourceId));
                    interactModel.setScheduleSeq(Integer.parseInt(String.valueOf(seq)));
                    interactModel.setStatus(String.valueOf(status));
                    interactModel.setBillNo(String.valueOf(billNo));
                    interactModel.setNoCapacity((Boolean) noCapacity);
                    interactModels.add(interactModel);
                }
                ScheduleBenchViewService viewService = new ScheduleBenchViewService();
                String msg = "";
                // Choosing the lock validation also requires targetStatus to be a String; for a
                // plain JSON string this agrees with the op key chosen above.
                if (targetStatus instanceof String && StringUtils.equals(String.valueOf(targetStatus), "B")) {
                    msg = viewService.lockValidateMsg(SessionManager.getCurrent().getView(pageId), interactModels);
                } else {
                    msg = viewService.unlockValidateMsg(SessionManager.getCurrent().getView(pageId), interactModels);
                }
                // Counting works as in deleteall: the models still in the list are reported as
                // successes and the rest as failures. No capacity data is returned for lock
                // changes.
                if (interactModels.size() > 0) {
                    // 将保存模型放入 AppCache，等待后台处理
                    AppCache.get(KEY_APPCACHE).put(pageId.concat(SUFFIX_MULTI), interactModels);
                    // Waits for the _multi entry to clear before answering, so the ids below are
                    // reported only after the hand-off has finished or timed out.
                    awaitProcess(pageId);
                    resMap.put("success", true);
                    resMap.put("successIds", interactModels.stream().map(interactModel -> interactModel.getPlanId()).collect(Collectors.toList()));
                    int successCount = interactModels.size();
                    int failCount = schedulesList.size() - successCount;
                    if (failCount > 0) {
                        String message = ResManager.loadKDString("成功{0}条，失败{1}条。详细信息：\r\n{2}"
                                , "SchedulePlanByDateController_1", "mmc-pfcs-plugin", new Object[]{successCount, failCount, msg});
                        resMap.put("message", message);
                        resMap.put("msgtype", "warning");
                    } else {
                        String message = ResManager.loadKDString("成功{0}条，失败{1}条。"
                                , "SchedulePlanByDateController_2", "mmc-pfcs-plugin", new Object[]{successCount, failCount});
                        resMap.put("message", message);
                        resMap.put("msgtype", "success");
                    }
                } else {
                    resMap.put("success", Boolean.FALSE);
                    resMap.put("errormsg", msg);
                }
            }
            return resMap;
        } catch (Exception e) {
            resMap.put("success", Boolean.FALSE);
            resMap.put("errormsg", ExceptionUtils.getExceptionStackTraceMessage(e));
            return resMap;
        }
    }

    /**
     * 上游传入参数：
     * treeId：产线id
     * targetStatus: 目标状态，"C" 为下达，其他为取消下达
     * schedules: 需要下达或取消下达的排产计划list
     * pageId: 当前view的pageId
     *
     * @param data 请求参数
     * @return 结果
     */
    @PostMapping("/updatedropstatus")
    @RequiresPermission(permitAll = true)
    public Map<String, Object> updateDropStatus(@RequestBody Map<String, Object> data) {
        Map<String, Object> resMap = new HashMap<>();
        try {
            Object targetStatus = data.get("targetStatus");
            Object treeId = data.get("treeId");
            String pageId = String.valueOf(data.get("pageId"));
            Object schedules = data.get("schedules");

            List<ScheduleTableInteractModelEXT> interactModels = new ArrayList<>();

            if (schedules instanceof List) {
                // 等待处理标记消除
                awaitProcess(pageId);

                List<Map<String, Object>> schedulesList = (List<Map<String, Object>>) schedules;
                for (Map<String, Object> schedule : schedulesList) {
                    Object status = schedule.get("status");
                    long planId = parseDataToLong(schedule.get("planId"));
                    Object planQty = schedule.get("planQty");
                    Object orderId = schedule.get("orderId");
                    Object headId = schedule.get("headId");
                    Object seq = schedule.get("seq");
                    Object cid = schedule.get("cid");
                    Object resourceId = schedule.get("resourceId");
                    Object billNo = schedule.get("planName");

                    ScheduleTableInteractModelEXT interactModel = new ScheduleTableInteractModelEXT();
                    // "C" produces DROP and anything else produces CANCELDROP. No noCapacity is
                    // read and no validation runs before the hand-off.
                    interactModel.setOpKey(StringUtils.equals(String.valueOf(targetStatus), "C")
                            ? ScheduleOperationEnum.DROP.getValue() : ScheduleOperationEnum.CANCELDROP.getValue());
                    interactModel.setScheduleQty(new BigDecimal(String.valueOf(planQty)));
                    interactModel.setLineId(parseDataToLong(treeId));
                    interactModel.setPlanId(planId);
                    interactModel.setOrderId(parseDataToLong(orderId));
                    interactModel.setDate(DateUtils.parseDate(String.valueOf(headId), "yyyy-MM-dd"));
                    interactModel.setClassId(parseDataToLong(cid));
                    interactModel.setResourceId(parseDataToLong(resourceId));
                    interactModel.setScheduleSeq(Integer.parseInt(String.valueOf(seq)));
                    interactModel.setStatus(String.valueOf(status));
                    interactModel.setBillNo(String.valueOf(billNo));
                    interactModels.add(interactModel);
                }
                // Nothing removes models here, so the list is empty only when schedules was an
                // empty list, and that case returns the no-valid-plan message.
                if (interactModels.size() > 0) {
                    // 将保存模型放入 AppCache，等待后台处理
                    AppCache.get(KEY_APPCACHE).put(pageId.concat(SUFFIX_MULTI), interactModels);
                    awaitProcess(pageId);
                    // 等待后台返回处理成功的计划id
                    List<Long> successIds = awaitProcessReturnRes(pageId);
                    resMap.put("success", true);
                    resMap.put("successIds", successIds);
                    int successCount = successIds.size();
                    int failCount = schedulesList.size() - successCount;
                    if (failCount > 0) {
                        // With failures, only msgtype warning is set and no message text is added.
                        resMap.put("msgtype", "warning");
                    } else {
                        String message = ResManager.loadKDString("成功{0}条，失败{1}条。"
                                , "SchedulePlanByDateController_2", "mmc-pfcs-plugin", new Object[]{successCount, failCount});
                        resMap.put("message", message);
                        resMap.put("msgtype", "success");
                    }
                } else {
                    resMap.put("success", Boolean.FALSE);
                    resMap.put("errormsg", ResManager.loadKDString("未选择有效的排产计划。", "SchedulePlanByDateController_4", "mmc-pfcs-plugin"));
                }
            }
            // Both plan grids are refreshed on every path that does not throw, including when
            // schedules was not a list.
            IFormView view = SessionManager.getCurrent().getView(pageId);
            view.updateView("planstoreentity");
            view.updateView("planentity");
            return resMap;
        } catch (Exception e) {
            resMap.put("success", Boolean.FALSE);
            resMap.put("errormsg", ExceptionUtils.getExceptionStackTraceMessage(e));
            return resMap;
        }
    }


    /**
     * 转换为long，空字符串返回0
     */
    private long parseDataToLong(Object parseData) {
        // String.valueOf turns null into the text "null", which is not empty, so a null input
        // reaches Long.parseLong and throws NumberFormatException. Only an empty string gives 0,
        // and decimal text such as "12.0" also throws.
        if (StringUtils.isNotEmpty(String.valueOf(parseData))) {
            return Long.parseLong(String.valueOf(parseData));
        }
        return 0L;
    }

}
