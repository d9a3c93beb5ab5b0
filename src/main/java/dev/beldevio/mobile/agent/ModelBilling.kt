package dev.beldevio.mobile.agent

// 模型提供商的计费模式。
enum class ModelBilling { PayAsYouGo, TokenPlan }
