<?xml version="1.0" encoding="UTF-8"?>
<?name Domarnas konton?>
<?description De anmälda domarnas bankkonton?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Domarnas konton</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Referee"/>
			<xsl:with-param name="sort" select="'lastName'"/>
			<xsl:with-param name="cols" select="'name personNr BankAccount/bank BankAccount/clearingNr BankAccount/accountNr BankAccount/IBAN BankAccount/BIC'"/>
			<xsl:with-param name="widths" select="'4 2 2 2 3 4 2'"/>
			<xsl:with-param name="heads">Namn|Personnummer|Bank|Clearingnummer|Kontonummer|IBAN|BIC</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
