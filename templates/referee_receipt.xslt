<?xml version="1.0" encoding="UTF-8"?>
<?name Domarkvitto?>
<?description Ersättning till varje domare, en sida per domare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Referee">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat('Kvitto: ', @name, ' ', @lastName)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'refereeNr personNrSuffix birthDate Address/street Address/code Address/city Address/nation phoneNr email BankAccount/bank BankAccount/clearingNr BankAccount/accountNr BankAccount/IBAN BankAccount/BIC'"/>
				<xsl:with-param name="heads">Domarnummer|Personnummer|Födelsedatum|Adress|Postnummer|Ort|Land|Telefon|E-post|Bank|Clearingnummer|Kontonummer|IBAN|BIC</xsl:with-param>
			</xsl:call-template>
			<fo:block space-after="0.3cm"/>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Receipt//Leaf"/>
				<xsl:with-param name="cols" select="'path count price sum'"/>
				<xsl:with-param name="widths" select="'6 1 2 2'"/>
				<xsl:with-param name="heads">Ersättning|Antal|Pris|Summa</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Receipt/total'"/>
				<xsl:with-param name="heads">Totalt</xsl:with-param>
			</xsl:call-template>
			<fo:block space-before="1.5cm">Underskrift: ______________________________</fo:block>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
