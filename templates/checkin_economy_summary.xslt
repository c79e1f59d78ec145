<?xml version="1.0" encoding="UTF-8"?>
<?name Incheckning, ekonomi?>
<?description Sammanställning av betalningarna vid incheckningen?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Incheckning, betalningar</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="CheckinPayments">
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'in out'"/>
				<xsl:with-param name="heads">In|Ut</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="heading">
				<xsl:with-param name="text">Fördelning</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Detailed/Row"/>
				<xsl:with-param name="cols" select="'name value'"/>
				<xsl:with-param name="widths" select="'3 1'"/>
				<xsl:with-param name="heads">Avgift|Belopp</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Detailed/total Detailed/diff'"/>
				<xsl:with-param name="heads">Summa|Skillnad</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="heading">
				<xsl:with-param name="text">Kvar att betala</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Rests/Row"/>
				<xsl:with-param name="cols" select="'name value'"/>
				<xsl:with-param name="widths" select="'3 1'"/>
				<xsl:with-param name="heads">Klubb|Belopp</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Rests/total'"/>
				<xsl:with-param name="heads">Summa</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
