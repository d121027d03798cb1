/*
 * Works on a bench page's model in two roles: validators and readers that are called with a
 * request, and processCacheModel, which the page's poller runs to write queued requests into the
 * plan entry. Production orders sit in the order entry keyed by plandataid, and plans sit in the
 * plan entry keyed by plandataid1 with status A (save), B (lock) or C (drop); shifts are in
 * classentity. Validators return an empty string when the request may proceed and a localized
 * message otherwise. The per-page cache keys pageId_save, pageId_multi and pageId_opres carry
 * requests in and drop results out.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.mmc.pfcs.common.enums.ScheduleOperationEnum;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModelEXT;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.controller.model.headdto.BaseDTO;
import kd.mmc.pfcs.controller.model.headdto.CapacityDTO;
import kd.mmc.pfcs.controller.model.headdto.ScheduleCellDTO;

/**
 * 排产工作台页面：校验请求，读取单元格与产能，并把缓存中的请求写入页面的排产计划分录
 */
public class ScheduleBenchViewService {

    /**
     * This application cache region holds the request and result keys of every page.
     */
    private static final String KEY_APPCACHE = "pfcs";
    /**
     * Production order rows; their fields lack the 1 suffix that plan fields carry.
     */
    private static final String ORDER_ENTRY = "planentity";
    private static final String PLAN_ENTRY = "planstoreentity";
    /**
     * Plans are added in save status. Delete, lock and update need it, and cancelling a drop
     * returns a plan to it.
     */
    private static final String STATUS_SAVE = "A";
    private static final String STATUS_LOCK = "B";
    private static final String STATUS_DROP = "C";

    /**
     * 直接排产的设备取生产订单的设备
     */
    public void directAddSetResourceId(IFormView view, ScheduleTableInteractModel model) {
        // If the order is missing, the request keeps the resource it came with.
        DynamicObject order = findRow(view, ORDER_ENTRY, "plandataid", model.getOrderId());
        if (order != null) {
            model.setResourceId(order.getLong("planresource_id"));
        }
    }

    /**
     * 排产数量须大于0；有生产订单时，不超过订单数量减去该订单其他排产计划的数量
     */
    public String addValidateQtyWithMsg(IFormView view, ScheduleTableInteractModel model) {
        BigDecimal qty = model.getScheduleQty();
        // This check comes first, so a zero or negative quantity is refused even without an order.
        if (qty.signum() <= 0) {
            return ResManager.loadKDString("排产数量必须大于0。", "ScheduleBenchViewService_0", "mmc-pfcs-plugin");
        }
        // A plan without an order has no upper limit.
        if (model.getOrderId() == 0L) {
            return "";
        }
        DynamicObject order = findRow(view, ORDER_ENTRY, "plandataid", model.getOrderId());
        if (order == null) {
            return ResManager.loadKDString("未找到生产订单{0}。", "ScheduleBenchViewService_1", "mmc-pfcs-plugin", model.getOrderId());
        }
        // The quantity left is the order's quantity minus every other plan of that order. The plan
        // being validated is skipped, so an update does not count its own old quantity. E.g. an
        // order of 100 with another plan of 10 leaves 90: a request for 90 passes, while 91 gets
        // the message with 91 and 90.
        BigDecimal leftQty = order.getBigDecimal("planqty");
        for (DynamicObject plan : view.getModel().getEntryEntity(PLAN_ENTRY)) {
            if (plan.getLong("planorder1_id") == model.getOrderId() && plan.getLong("plandataid1") != model.getPlanId()) {
                leftQty = leftQty.subtract(plan.getBigDecimal("planqty1"));
            }
        }
        if (qty.compareTo(leftQty) > 0) {
            return ResManager.loadKDString("排产数量{0}超过生产订单剩余可排数量{1}。", "ScheduleBenchViewService_2", "mmc-pfcs-plugin", qty, leftQty);
        }
        return "";
    }

    public String updateValidateQtyWithMsg(IFormView view, ScheduleTableInteractModel model, DynamicObject planRow) {
        // Status is checked before quantity. Passing planRow saves a second lookup, and passing
        // null makes the method look the row up itself.
        String msg = statusMsg(planRow == null ? getPlanRow(view, model.getPlanId()) : planRow, model.getPlanId(), STATUS_SAVE);
        return msg.isEmpty() ? addValidateQtyWithMsg(view, model) : msg;
    }

    public String deleteValidateQtyWithMsg(IFormView view, ScheduleTableInteractModel model) {
        // Only the plan's existence and save status are checked here; quantity is not.
        return statusMsg(getPlanRow(view, model.getPlanId()), model.getPlanId(), STATUS_SAVE);
    }

    public String deleteValidateMsg(IFormView view, List<ScheduleTableInteractModelEXT> models) {
        return removeInvalid(view, models, STATUS_SAVE);
    }

    public String lockValidateMsg(IFormView view, List<ScheduleTableInteractModelEXT> models) {
        return removeInvalid(view, models, STATUS_SAVE);
    }

    public String unlockValidateMsg(IFormView view, List<ScheduleTableInteractModelEXT> models) {
        // Unlock needs the lock status, whereas delete and lock need save status.
        return removeInvalid(view, models, STATUS_LOCK);
    }

    public ScheduleCellDTO getTableCellDtoByPlanId(IFormView view, long planId) {
        DynamicObject plan = getPlanRow(view, planId);
        // A missing plan gives null rather than an empty cell.
        if (plan == null) {
            return null;
        }
        ScheduleCellDTO cell = new ScheduleCellDTO();
        // The column key is the plan's date as yyyy-MM-dd text, the same key that
        // getUpdateCapacityList compares.
        setShift(view, cell, DateUtils.formatDate(plan.getDate("plandate1"), "yyyy-MM-dd"), plan.getLong("planclass1_id"));
        cell.setPlanId(planId);
        cell.setPlanName(plan.getString("planbillno1"));
        cell.setPlanQty(plan.getBigDecimal("planqty1"));
        cell.setOrderId(plan.getLong("planorder1_id"));
        cell.setResourceId(plan.getLong("planresource1_id"));
        cell.setSeq(plan.getInt("planseq1"));
        cell.setStatus(plan.getString("planstatus1"));
        cell.setNoCapacity(plan.getBoolean("plannocapacity1"));
        return cell;
    }

    /**
     * 每个日期与班次的产能占用：这些产线上该日该班次占产能的排产数量之和
     */
    public List<CapacityDTO> getUpdateCapacityList(IFormView view, List<Long> lineIds, List<Date> dates, List<Long> classIds) {
        // Dates collapse to day keys in first-seen order, so two times on the same day give one
        // column; classes are deduplicated the same way below.
        Set<String> headIds = new LinkedHashSet<>();
        for (Date date : dates) {
            headIds.add(DateUtils.formatDate(date, "yyyy-MM-dd"));
        }
        // The result is date-major: dates [12-17, 12-18] and classes [801, 802] give (12-17, 801),
        // (12-17, 802), (12-18, 801), (12-18, 802). An empty date or class list gives an empty
        // result.
        List<CapacityDTO> capacityList = new ArrayList<>();
        for (String headId : headIds) {
            for (Long classId : new LinkedHashSet<>(classIds)) {
                CapacityDTO capacity = new CapacityDTO();
                setShift(view, capacity, headId, classId);
                BigDecimal occupyQty = BigDecimal.ZERO;
                for (DynamicObject plan : view.getModel().getEntryEntity(PLAN_ENTRY)) {
                    if (lineIds.contains(plan.getLong("planline1_id")) && plan.getLong("planclass1_id") == classId
                            && headId.equals(DateUtils.formatDate(plan.getDate("plandate1"), "yyyy-MM-dd"))
                            && !plan.getBoolean("plannocapacity1")) {
                        occupyQty = occupyQty.add(plan.getBigDecimal("planqty1"));
                    }
                }
                capacity.setOccupyQty(occupyQty);
                capacityList.add(capacity);
            }
        }
        return capacityList;
    }

    /**
     * 页面处理缓存中的请求：写入排产计划分录，下达/取消下达时放回变更的计划id，最后清除处理标记
     */
    @SuppressWarnings("unchecked")
    public void processCacheModel(IFormView view) {
        // Runs on the page's poller thread. The keys are prefixed with the page id, so one page
        // never reads another page's requests.
        AppCache cache = AppCache.get(KEY_APPCACHE);
        String saveKey = view.getPageId().concat("_save");
        String multiKey = view.getPageId().concat("_multi");
        // The single request goes first, then the list in its order, so a later request sees the
        // rows an earlier one added or removed.
        ScheduleTableInteractModel saveModel = cache.get(saveKey, ScheduleTableInteractModel.class);
        List<ScheduleTableInteractModel> models = cache.get(multiKey, List.class);
        if (saveModel == null && models == null) {
            return;
        }
        List<ScheduleTableInteractModel> allModels = new ArrayList<>();
        if (saveModel != null) {
            allModels.add(saveModel);
        }
        if (models != null) {
            allModels.addAll(models);
        }
        // drop is set if any request is a drop or a cancel-drop, even one whose plan is missing or
        // already in the target status.
        boolean drop = false;
        List<Long> changedIds = new ArrayList<>();
        for (ScheduleTableInteractModel model : allModels) {
            drop |= ScheduleOperationEnum.DROP.getValue().equals(model.getOpKey())
                    || ScheduleOperationEnum.CANCELDROP.getValue().equals(model.getOpKey());
            // Only drops and cancel-drops that changed a status report true, so changedIds holds
            // just those plan ids.
            if (apply(view, model)) {
                changedIds.add(model.getPlanId());
            }
        }
        // The result is written only for drop batches, possibly as an empty list. It is put before
        // the request keys are removed, so it is already in place once they disappear.
        if (drop) {
            cache.put(view.getPageId().concat("_opres"), changedIds);
        }
        cache.remove(saveKey);
        cache.remove(multiKey);
        // The plan entry on screen is refreshed once for the whole batch.
        view.updateView(PLAN_ENTRY);
    }

    /**
     * @return 下达或取消下达是否改变了计划状态
     */
    private boolean apply(IFormView view, ScheduleTableInteractModel model) {
        String opKey = model.getOpKey();
        DynamicObjectCollection plans = view.getModel().getEntryEntity(PLAN_ENTRY);
        // Add appends a row without looking for an existing row with the same plan id.
        if (ScheduleOperationEnum.ADD.getValue().equals(opKey)) {
            plans.add(newPlanRow(view, model));
            return false;
        }
        DynamicObject plan = getPlanRow(view, model.getPlanId());
        // Any other operation on a plan that is not on the page is ignored.
        if (plan == null) {
            return false;
        }
        // The status is read before any change, for the drop checks below.
        String status = plan.getString("planstatus1");
        if (ScheduleOperationEnum.UPDATE.getValue().equals(opKey)) {
            setPlace(plan, model);
        } else if (ScheduleOperationEnum.DELETE.getValue().equals(opKey)) {
            plans.remove(plan);
        } else if (ScheduleOperationEnum.LOCK.getValue().equals(opKey)) {
            plan.set("planstatus1", STATUS_LOCK);
        } else if (ScheduleOperationEnum.UNLOCK.getValue().equals(opKey)) {
            plan.set("planstatus1", STATUS_SAVE);
        } else if (ScheduleOperationEnum.DROP.getValue().equals(opKey) && !STATUS_DROP.equals(status)) {
            plan.set("planstatus1", STATUS_DROP);
            return true;
        } else if (ScheduleOperationEnum.CANCELDROP.getValue().equals(opKey) && STATUS_DROP.equals(status)) {
            plan.set("planstatus1", STATUS_SAVE);
            return true;
        }
        return false;
    }

    private DynamicObject newPlanRow(IFormView view, ScheduleTableInteractModel model) {
        DynamicObject plan = new DynamicObject();
        plan.set("plandataid1", model.getPlanId());
        // The bill number is the plan id as text, e.g. 7 gives "7".
        plan.set("planbillno1", String.valueOf(model.getPlanId()));
        plan.set("planorder1_id", model.getOrderId());
        DynamicObject order = findRow(view, ORDER_ENTRY, "plandataid", model.getOrderId());
        // When the order is not found and the request is not an EXT, material, units and
        // organization stay unset.
        if (order != null) {
            // Each name reads the order's field without the 1 and writes the plan's field with it,
            // e.g. planmateriel_id into planmateriel1_id. A found order wins over any material an
            // EXT request carries.
            for (String field : new String[]{"planmateriel", "planunit", "planbaseunit", "planproductorg"}) {
                plan.set(field + "1_id", order.getLong(field + "_id"));
            }
        } else if (model instanceof ScheduleTableInteractModelEXT) {
            // 手工自建计划：物料、单位、基本单位、组织取自复制的源计划
            ScheduleTableInteractModelEXT ext = (ScheduleTableInteractModelEXT) model;
            plan.set("planmateriel1_id", ext.getMaterialId());
            plan.set("planunit1_id", ext.getUnitId());
            plan.set("planbaseunit1_id", ext.getBaseUnitId());
            plan.set("planproductorg1_id", ext.getOrgId());
        }
        setPlace(plan, model);
        plan.set("planstatus1", STATUS_SAVE);
        plan.set("plannocapacity1", false);
        return plan;
    }

    /**
     * Overwrites only the plan's place and quantity. Status, order and material are left alone, so
     * a moved plan keeps them.
     */
    private void setPlace(DynamicObject plan, ScheduleTableInteractModel model) {
        plan.set("planline1_id", model.getLineId());
        plan.set("planresource1_id", model.getResourceId());
        plan.set("plandate1", model.getDate());
        plan.set("planclass1_id", model.getClassId());
        plan.set("planseq1", model.getScheduleSeq());
        plan.set("planqty1", model.getScheduleQty());
    }

    private void setShift(IFormView view, BaseDTO shift, String headId, long classId) {
        DynamicObject shiftRow = findRow(view, "classentity", "classdataid", classId);
        shift.setHeadId(headId);
        shift.setCid(classId);
        // The index is 0 when the shift is not in classentity.
        shift.setSindex(shiftRow == null ? 0 : shiftRow.getInt("classindex"));
    }

    /**
     * 去掉页面中不存在或状态不符的计划，返回其原因，每行一条
     */
    private String removeInvalid(IFormView view, List<ScheduleTableInteractModelEXT> models, String status) {
        List<String> msgs = new ArrayList<>();
        // Removes from the caller's own list each plan that is missing or not in the given status.
        // msgs.add always returns true, so the predicate is just whether a message exists. The
        // caller keeps the plans that passed and gets the messages joined by newlines, which is
        // empty when all pass.
        models.removeIf(model -> {
            String msg = statusMsg(getPlanRow(view, model.getPlanId()), model.getPlanId(), status);
            return !msg.isEmpty() && msgs.add(msg);
        });
        return String.join("\n", msgs);
    }

    private String statusMsg(DynamicObject plan, long planId, String status) {
        if (plan == null) {
            return ResManager.loadKDString("未找到排产计划{0}。", "ScheduleBenchViewService_3", "mmc-pfcs-plugin", planId);
        }
        if (status.equals(plan.getString("planstatus1"))) {
            return "";
        }
        // Any mismatch other than the lock check gets the save-status message.
        return STATUS_LOCK.equals(status)
                ? ResManager.loadKDString("排产计划{0}不是锁定状态。", "ScheduleBenchViewService_4", "mmc-pfcs-plugin", planId)
                : ResManager.loadKDString("排产计划{0}不是保存状态。", "ScheduleBenchViewService_5", "mmc-pfcs-plugin", planId);
    }

    private DynamicObject getPlanRow(IFormView view, long planId) {
        return findRow(view, PLAN_ENTRY, "plandataid1", planId);
    }

    private DynamicObject findRow(IFormView view, String entry, String idField, long id) {
        // A linear scan returns the first row whose id matches, or null when none does.
        return view.getModel().getEntryEntity(entry).stream().filter(row -> row.getLong(idField) == id).findFirst().orElse(null);
    }
}
