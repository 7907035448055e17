package com.bellezo.vpn.prototype.core

/**
 * 订阅用量看板的纯文本视图模型。
 *
 * UI 只负责把它画出来; "字段是否存在 / 百分比是否可算 / 是否该预警"这类判定
 * 收口在 core 层。
 */
data class SubscriptionView(
  val region: String,
  val healthLabel: String,
  val planText: String,
  /** 带来源标注的套餐词; [planText] 保持纯值语义。 */
  val planField: String?,
  val expiryText: String,
  /** 带来源标注的到期词; [expiryText] 保持纯值语义。 */
  val expiryField: String?,
  val usedText: String,
  val quotaText: String,
  /** 已用/总量的占比; 不可算时为 null。 */
  val usageRatio: Double?,
  /** UI 需预警语气。 */
  val warn: Boolean,
)
