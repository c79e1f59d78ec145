-- How payments and orders are spread over the moneys (costs) of posts and over invoices.

-- relate_* sets the amount, increase_* adds to it.
CREATE OR REPLACE FUNCTION regman.relate_moneyPayments(sessionId integer, money integer, payment integer, part double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_moneyPayments (moneyId, paymentId, amount) VALUES (money, payment, part)
		ON CONFLICT (moneyId, paymentId) DO UPDATE SET amount = EXCLUDED.amount;
	RETURN payment;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.increase_moneyPayments(sessionId integer, money integer, payment integer, part double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_moneyPayments (moneyId, paymentId, amount) VALUES (money, payment, part)
		ON CONFLICT (moneyId, paymentId) DO UPDATE SET amount = regman.rel_moneyPayments.amount + EXCLUDED.amount;
	RETURN payment;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.relate_invoicePayments(sessionId integer, money integer, payment integer, invoice integer, part double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_invoicePayments (moneyId, paymentId, invoiceId, amount) VALUES (money, payment, invoice, part)
		ON CONFLICT (moneyId, paymentId, invoiceId) DO UPDATE SET amount = EXCLUDED.amount;
	RETURN payment;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.increase_invoicePayments(sessionId integer, money integer, payment integer, invoice integer, part double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_invoicePayments (moneyId, paymentId, invoiceId, amount) VALUES (money, payment, invoice, part)
		ON CONFLICT (moneyId, paymentId, invoiceId) DO UPDATE SET amount = regman.rel_invoicePayments.amount + EXCLUDED.amount;
	RETURN payment;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.clear_moneyPayments(sessionId integer, money integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_moneyPayments WHERE moneyId = money;
	RETURN money;
END;
$$ LANGUAGE plpgsql;

-- A payment that is spread again starts from nothing.
CREATE OR REPLACE FUNCTION regman.reset_payment(sessionId integer, payment integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_moneyPayments WHERE paymentId = payment;
	DELETE FROM regman.rel_invoicePayments WHERE paymentId = payment;
	RETURN payment;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.relate_moneyOrders(sessionId integer, money integer, forOrder integer, part double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_moneyOrders (moneyId, orderId, amount) VALUES (money, forOrder, part)
		ON CONFLICT (moneyId, orderId) DO UPDATE SET amount = EXCLUDED.amount;
	RETURN forOrder;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_orderRefundPayment(sessionId integer, forOrder integer, payment integer, refundFee smallint) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_orderRefundPayments (orderId, paymentId, refundTransactionFee) VALUES (forOrder, payment, refundFee);
	RETURN forOrder;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.setExternalRefundId(sessionId integer, forOrder integer, payment integer, refundId text) RETURNS integer AS $$
BEGIN
	UPDATE regman.rel_orderRefundPayments SET externalRefundId = refundId WHERE orderId = forOrder AND paymentId = payment;
	RETURN forOrder;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_stripeTransferOrder(sessionId integer, transfer integer, forOrder integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_stripeTransferOrders (stripeTransferId, orderId) VALUES (transfer, forOrder) ON CONFLICT DO NOTHING;
	RETURN transfer;
END;
$$ LANGUAGE plpgsql;
