<?xml version="1.0" encoding="UTF-8"?>
<?name Boende per sal?>
<?description Varje sal i boendet med lagen som bor där?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Lodging">
			<xsl:variable name="lodging" select="."/>
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Dorms/Dorm"/>
				<xsl:with-param name="cols" select="'name count size labels'"/>
				<xsl:with-param name="widths" select="'4 1 1 4'"/>
				<xsl:with-param name="heads">Sal|Antal|Platser|Etiketter</xsl:with-param>
			</xsl:call-template>
			<xsl:for-each select="Dorms/Dorm">
				<xsl:call-template name="heading">
					<xsl:with-param name="text" select="@name"/>
				</xsl:call-template>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="$lodging/Stays/Stay/Clubs/Club/Teams/Team[Dorms/TeamDorm/@dormId = current()/@id]"/>
					<xsl:with-param name="cols" select="'Dorms/dormLabel ^Club/name name persons ^Stay/period'"/>
					<xsl:with-param name="widths" select="'2 4 4 1 3'"/>
					<xsl:with-param name="heads">Rum|Klubb|Lag|Personer|Period</xsl:with-param>
				</xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
