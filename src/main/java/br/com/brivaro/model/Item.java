/*
 * Persists a checklist item as a table row through ORMLite. The row holds a caller-assigned id,
 * display text, a numeric type code, ordering, weight, the owning category id and several
 * requirement flags. The Result attached to an item is kept only in memory. It must be set before
 * hasImage or hasAdvancedItens is called, since both dereference it. Evaluation.recalcPercent
 * reads the type codes declared here to decide which items count toward completion.
 */
package br.com.brivaro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Item {
    /**
     * These are the values stored in the type column. Evaluation.recalcPercent counts only
     * TYPE_DOUBLE and TYPE_STANDARD items when it computes the percentage.
     */
    public static final Integer TYPE_DOUBLE = 1;
    public static final Integer TYPE_STANDARD = 2;
    public static final Integer TYPE_TEXT = 4;
    public static final Integer TYPE_FLOAT = 5;
    public static final Integer TYPE_INT = 6;
    /**
     * The caller supplies this primary key, because it is declared as a plain id and not generated
     * on insert.
     */
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String text;
    @DatabaseField
    private Integer type;
    @DatabaseField
    private Integer order;
    @DatabaseField
    private Boolean required;
    @DatabaseField
    private String help_text;
    @DatabaseField
    private Integer weight;
    @DatabaseField
    private Integer category_id;
    @DatabaseField
    private Boolean foto_obrigatoria;
    @DatabaseField
    private Boolean comentario_obrigatorio;
    @DatabaseField
    private Boolean red_required;
    @DatabaseField
    private Boolean yellow_required;

    /**
     * This is not persisted. It must be assigned through setResult before hasImage or
     * hasAdvancedItens runs.
     */
    private Result result;

    public void setFoto_obrigatoria(Boolean foto_obrigatoria) {
        this.foto_obrigatoria = foto_obrigatoria;
    }

    public void setComentario_obrigatorio(Boolean comentario_obrigatorio) {
        this.comentario_obrigatorio = comentario_obrigatorio;
    }

    public Boolean getFoto_obrigatoria() {

        return foto_obrigatoria;
    }

    public Boolean getComentario_obrigatorio() {
        return comentario_obrigatorio;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getHelp_text() {
        return help_text;
    }

    public void setHelp_text(String help_text) {
        this.help_text = help_text;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getCategory_id() {
        return category_id;
    }

    public void setCategory_id(Integer category_id) {
        this.category_id = category_id;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Returns true when the result has at least one image or has a comment. hasImage runs first,
     * so the comment check is skipped once an image is found.
     */
    public boolean hasAdvancedItens() {

        return this.hasImage() || this.result.hasComment();
    }

    /**
     * Besides a non-null result, this also needs the result's image list to be non-null, because
     * size is called on it directly.
     */
    public boolean hasImage() {

        return this.getResult().getImages().size() > 0;

    }

    public Boolean getRed_required() {
        return red_required;
    }

    public void setRed_required(Boolean red_required) {
        this.red_required = red_required;
    }

    public Boolean getYellow_required() {
        return yellow_required;
    }

    public void setYellow_required(Boolean yellow_required) {
        this.yellow_required = yellow_required;
    }
}
