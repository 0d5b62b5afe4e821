package com.prisavik.studio.viewmodel

/**
 * 三人场景聊天：与两人场景同一组接口，aiChatAdd 的 aiId 为 "a,b"
 */
class ThereChatViewModel : TwoChatViewModel()
