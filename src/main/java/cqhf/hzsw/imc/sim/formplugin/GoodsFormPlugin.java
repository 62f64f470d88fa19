/*
 * Collects the goods name, model, operator id and buyer email from this form's model into a string
 * map. When the OK button is clicked, it hands that map back to the parent view and closes this
 * form.
 */
package cqhf.hzsw.imc.sim.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GoodsFormPlugin extends AbstractFormPlugin {
    private static final String	cqhf_goods = "cqhf_goods" ;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册点击事件
       this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //获取触发按钮
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();

//        弹出页面设置数据
        Map<String, String> hashMap = new HashMap<>();
        // String.valueOf turns an unset value into the text "null" rather than an empty string.
        hashMap.put("goods", String.valueOf(this.getModel().getValue("cqhf_goods")));//货物名称
        hashMap.put("model", String.valueOf(this.getModel().getValue("cqhf_model")));//规格型号
        DynamicObject operator = (DynamicObject) this.getModel().getValue("cqhf_operator");
        String operatorId = "";
        if(operator != null){
            operatorId = operator.getString("id");;//单位id
        }
        // When no operator is selected, the map holds an empty string rather than "null".
        hashMap.put("operator", String.valueOf(operatorId));
        hashMap.put("buyeremail", String.valueOf(this.getModel().getValue("cqhf_buyeremail")));//购方企业邮箱

        // The map is built before the key is checked, but it is returned only for btnok; the
        // parent receives the data before this view closes.
        if ("btnok".equals(sourceKey)) {//判断是否点击确定按钮
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }


    }
}
