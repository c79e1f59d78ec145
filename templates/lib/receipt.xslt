<?xml version="1.0" encoding="UTF-8"?>
<!-- The shared part of clubForm_reciept.xslt and its variants, which import this and set its variables -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@name, ' (', @regId, ')')"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Metadata/CupInfo/name regDate ocr Admin/name Address/street Address/postal Address/city'"/>
				<xsl:with-param name="heads">Cup|Anmäld|OCR|Kontaktperson|Adress|Postnummer|Ort</xsl:with-param>
			</xsl:call-template>
			<fo:block space-after="0.3cm"/>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Receipt//Leaf"/>
				<xsl:with-param name="cols" select="'path count price discount sum'"/>
				<xsl:with-param name="widths" select="'6 1 2 2 2'"/>
				<xsl:with-param name="heads">Avgift|Antal|Pris|Rabatt|Summa</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Receipt/totalAmount Receipt/totalDiscount Receipt/totalPayed Receipt/totalSum'"/>
				<xsl:with-param name="heads">Totalt|Rabatt|Betalt|Att betala</xsl:with-param>
			</xsl:call-template>
			<fo:block space-after="0.3cm"/>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Payments/Payment"/>
				<xsl:with-param name="cols" select="'date payer method amount'"/>
				<xsl:with-param name="widths" select="'2 4 2 2'"/>
				<xsl:with-param name="heads">Datum|Betalare|Sätt|Belopp</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
