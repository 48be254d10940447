package cn.privatra.app.common.model;

/**
 * BaseFooterListAdapter 的 ViewHolder 基类，子类持有各自 item 的 View
 */
public abstract class BaseViewHolder {
}
