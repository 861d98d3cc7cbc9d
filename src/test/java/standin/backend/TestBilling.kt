package standin.backend

/** Tests only: plays the billing service reporting an order paid (the stand-in itself never does). */
object TestBilling {
    fun markPaid(server: BackendServer, orderId: String) = MembershipRoutes.of(server).billingPaid(orderId)
}
